/*
 * Checks ThemeUtils against the app theme: the colour of the toolbar theme, white as the contrast
 * for a dark colour and black for a light one, the dimmed inactive colour, and 0 for a theme that
 * lacks the attribute.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    /** The screens' path: toolbar theme, its colour, the contrast (active) and the dimmed colour. */
    @Test
    public void activeAndInactiveColoursComeFromTheToolbarTheme() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(context, R.attr.toolbar_theme);
        int toolbarColor = ThemeUtils.getThemeColor(context, toolbarTheme);
        assertEquals(0xFF1565C0, toolbarColor);
        int activeColor = ThemeUtils.getContrastColor(toolbarColor);
        assertEquals(Color.WHITE, activeColor);
        // Halfway between white and the toolbar colour.
        assertEquals(0xFF8AB2DF, ThemeUtils.getInactiveColor(toolbarColor, activeColor));
    }

    @Test
    public void lightColoursTakeBlackAndAThemeWithoutToolbarThemeGivesNone() {
        assertEquals(Color.BLACK, ThemeUtils.getContrastColor(0xFFFFEB3B));
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat);
        // Theme_AppCompat does not set toolbar_theme, so the lookup gives 0 rather than a resource
        // id.
        assertEquals(0, ThemeUtils.getAttributeResourceId(plain, R.attr.toolbar_theme));
    }
}
