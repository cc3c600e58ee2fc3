/*
 * Declares no fields or methods, so it holds no state.
 */
package com.pelvalix.pantipconnector;

class EmptyHolder2 {
}
