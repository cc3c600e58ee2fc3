/*
 * Declares an empty package-private class with no fields or behavior.
 */
package com.pelvalix.pantipconnector;

class EmptyStub {
}
