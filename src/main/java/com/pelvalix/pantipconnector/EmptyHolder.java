/*
 * Declares a package-private class with no fields, constructors or methods of its own.
 */
package com.pelvalix.pantipconnector;

class EmptyHolder{
}
