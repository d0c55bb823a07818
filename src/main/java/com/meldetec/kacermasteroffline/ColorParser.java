/*
 * Converts a colour string to a packed ARGB int through Color.parseColor, which also accepts the
 * #aarrggbb form.
 */
package com.meldetec.kacermasteroffline;

import android.graphics.Color;

/**
 * Parses "#rrggbb" style colours; throws IllegalArgumentException for an unknown colour.
 */
final class ColorParser {
    static int parse(String color) {
        return Color.parseColor(color);
    }
}
