/*
 * Tests MivorioActivity's Up navigation and toolbar colouring through Screen, a minimal subclass
 * created with Robolectric. Each Up test first adds or removes the first class named in
 * activity_000_classes from the package manager. When that class is missing, Up is hidden. When it
 * is present, pressing Up starts it with CLEAR_TOP and SINGLE_TOP and finishes the screen. The
 * third test checks that the controls inflated in onCreate take the colour passed to
 * onToolbarSwatchReady.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    /** The smallest screen: what the playlist screens do with the base, and nothing else. */
    public static class Screen extends MivorioActivity {
        /**
         * Static, so one checker serves every Screen created during the run.
         */
        private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The stub is inflated only after super.onCreate has set the content view, because the
            // stub lives in that layout.
            ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps its own id from the music_controls layout. The
            // later findViewById(R.id.music_controls) and the cast to LinearLayout therefore
            // depend on that root carrying this id.
            controls.setInflatedId(View.NO_ID);
            controls.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(backgroundColor);
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
            // The tests never change the string passed here; they only change whether the parent
            // activity is registered.
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // Entry 0 of this array is the parent class that the tests register or remove.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }
    }

    private static boolean showsUp(Screen screen) {
        // Reads the action bar's display-option bits; DISPLAY_HOME_AS_UP being set means the Up
        // arrow is shown.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upIsHiddenWhileTheParentIsNotAnActivityOfTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        String parent = context.getResources().getStringArray(R.array.activity_000_classes)[0];
        // The component is removed before setupActivity because the Up decision is made while the
        // screen is being set up.
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, parent));
        assertEquals(false, showsUp(Robolectric.setupActivity(Screen.class)));
    }

    @Test
    public void upOpensTheParentOnTopOfItsStackAndClosesTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        String parent = context.getResources().getStringArray(R.array.activity_000_classes)[0];
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, parent));
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(showsUp(screen));

        // Clicking android.R.id.home is how the action bar delivers an Up press.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(parent, started.getComponent().getClassName());
        // Exactly these two flags and no others, so an existing parent instance is brought to the
        // top rather than a new one stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theControlsTakeTheToolbarColourOnceTheScreenHasInflatedThem() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        ColorDrawable background = (ColorDrawable) screen.findViewById(R.id.music_controls).getBackground();
        // The background is the ColorDrawable that onToolbarSwatchReady set, and its colour must
        // equal colorPrimary here.
        assertEquals(screen.getResources().getColor(R.color.colorPrimary), background.getColor());
    }
}
