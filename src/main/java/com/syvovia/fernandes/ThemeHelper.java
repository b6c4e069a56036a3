/*
 * Stateless static helpers over Resources.Theme. The public getters all go through getColor, which
 * reads a single attribute into a TypedArray, falls back to a given default and recycles the
 * array. obtainTheme builds a derived theme that can be passed to getActiveColor and
 * getInactiveColor.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and theme references from a theme. A colour attribute that points at a colour
 * state list gives the list's default colour.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * Returns the resource id the attribute refers to in the context's theme, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute or
        // resource gives the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style themeId applied over it, as a view with that theme sees
     * it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's theme is copied first so that applyStyle changes only the new theme; force
        // true lets themeId's values replace the copied ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getActiveColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or activeColor when the theme has none.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    /**
     * The colour of the attribute in the context's theme, or 0 when it has none.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // A one-element attribute array, so the value is read at index 0.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        // Each TypedArray must be recycled after use; the colour is copied out before that.
        a.recycle();
        return color;
    }
}
