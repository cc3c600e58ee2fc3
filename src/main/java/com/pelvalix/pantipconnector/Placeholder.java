/*
 * Empty class with no members or behaviour.
 */
package com.pelvalix.pantipconnector;

class Placeholder {}
