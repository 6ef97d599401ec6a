/*
 * Static helpers that read theme attributes through colorOf, which fetches one attribute into a
 * TypedArray and falls back to a default. resolveThemeStyle builds a layered copy of the context's
 * theme, and that copy is what styleColor and deriveColor read from.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colors and styles from the current theme and from the toolbar theme. */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The color the theme attribute attr names, or Color.WHITE when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        return colorOf(context.getTheme(), attr, Color.WHITE);
    }

    /** The style resource the theme attribute attr names (e.g. R.attr.toolbar_theme), or 0. */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the value stays as the attribute declared it, so data is a
        // resource id only when the type is a reference; a literal value gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context's theme with the style styleRes applied on top of it. */
    public static Resources.Theme resolveThemeStyle(Context context, int styleRes) {
        // A fresh theme is built, so applying the style never changes the context's own theme;
        // force true lets the style override attributes that are already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The foreground (text) color of a toolbar theme. */
    public static int styleColor(Resources.Theme theme) {
        return colorOf(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** An inactive shade of foreground: halfway between it and the theme's toolbar background (colorPrimary). */
    public static int deriveColor(Resources.Theme theme, int foreground) {
        int background = colorOf(theme, R.attr.colorPrimary, Color.BLACK);
        // Each channel is the integer mean of the two colors, and the background's alpha is
        // ignored: white on black gives argb(255,127,127,127).
        return Color.argb(Color.alpha(foreground),
                (Color.red(foreground) + Color.red(background)) / 2,
                (Color.green(foreground) + Color.green(background)) / 2,
                (Color.blue(foreground) + Color.blue(background)) / 2);
    }

    private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // TypedArrays must be recycled after use; the finally block runs after the return
            // value has been read.
            array.recycle();
        }
    }
}
