/*
 * Names six palette swatch kinds: vibrant and muted, each plain, light or dark.
 */
package com.pelvalix.pantipconnector.palette;

public enum SwatchType {
    VIBRANT,
    LIGHT_VIBRANT,
    DARK_VIBRANT,
    MUTED,
    LIGHT_MUTED,
    DARK_MUTED;
}
