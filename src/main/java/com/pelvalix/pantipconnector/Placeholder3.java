/*
 * Empty class with no members, so it holds no state and runs nothing.
 */
package com.pelvalix.pantipconnector;

class Placeholder3 {
}
