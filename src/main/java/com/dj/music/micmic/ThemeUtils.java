/*
 * Static helpers that read the context's theme. getAttrColor and getThemeResId resolve an
 * attribute through Theme.resolveAttribute and return 0 when it is not set. The text colour
 * getters read through obtainStyledAttributes with a fallback colour. applyTheme wraps a context
 * in a ContextThemeWrapper for another theme.
 */
package com.dj.music.micmic;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public class ThemeUtils {
    /** The colour an attribute of the theme names, or 0 when it names none. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute
        // resolves to its final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resource reference is loaded with ContextCompat.getColor. An inline colour, such as a
        // literal #FF0000 in the theme, is already held in value.data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The theme resource an attribute of the theme names, or 0 when it names none. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context applyTheme(Context context, int theme) {
        // Returns a new wrapper; the theme of the given context is left unchanged.
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of the context's theme. */
    static int getTextColor(Context context) {
        // Falls back to opaque black.
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The secondary text colour of the context's theme, or the given colour when it has none. */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        // Recycling returns the TypedArray to its pool, so it comes only after the colour has been
        // read.
        array.recycle();
        return color;
    }
}
