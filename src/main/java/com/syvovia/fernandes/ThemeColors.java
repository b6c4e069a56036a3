/*
 * Colour helpers for text. getThemeColor looks up the accent through ThemeHelper, and getColorName
 * formats any colour value.
 */
package com.syvovia.fernandes;

import android.content.Context;

import java.util.Locale;

/**
 * The theme's accent colour, and a name for a colour that can be shown in text.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getThemeColor(Context context) {
        // This is 0 when the theme defines no colorAccent.
        return ThemeHelper.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The colour as "#RRGGBB"; the alpha is left out.
     */
    public static String getColorName(Context context, int color) {
        // For example, 0xFF3F51B5 masked with 0xFFFFFF gives 0x3F51B5, which is written as
        // "#3F51B5".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }
}
