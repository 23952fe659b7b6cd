/*
 * Reads colours and resources from themes and derives readable foreground and dimmed colours from
 * a toolbar colour.
 */
package com.mivorio.dev850235.app981650;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and theme resources the screens take from the current theme and the toolbar theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points to, or 0 when the theme does not
     * set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points to another attribute is followed to the
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A colour attribute of the context's theme, or 0 when the theme does not set it. */
    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // For a colour attribute, data holds the resolved ARGB value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The toolbar colour (colorPrimary) under the given theme overlay. */
    public static int getThemeColor(Context context, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** Black on light colours and white on dark ones, so text and icons stay readable. */
    public static int getContrastColor(int color) {
        // Luminance runs from 0 to 1: white (1.0) gets black text, and pure red (about 0.21) gets
        // white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour dimmed halfway towards the toolbar colour. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        // Example: a white active colour on a black toolbar blends to about mid grey.
        return ColorUtils.blendARGB(activeColor, themeColor, 0.5f);
    }
}
