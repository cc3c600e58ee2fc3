/*
 * Declares an empty package-private class with no members.
 */
package com.pelvalix.pantipconnector;

class Placeholder2 {
}
