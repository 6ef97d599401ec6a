/*
 * Static helpers that read the theme's accent color through ThemeAttributes and the app's label
 * through the package manager; neither keeps state, so calls can come in any order.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;

/** The accent color of the theme and the label shown with it. */
public final class AccentResolver {

    /**
     * No instances are made; the class holds only static methods.
     */
    private AccentResolver() {
    }

    /** The theme's accent color (colorAccent). */
    public static int defaultColor(Context context) {
        return ThemeAttributes.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The label that goes with the accent color: the app's name. The screens share it as
     * "Listening to ..." when no track is known.
     */
    public static String resolve(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
