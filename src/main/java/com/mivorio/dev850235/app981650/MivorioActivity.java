/*
 * Base activity of the playlist screens, which fill in its setup through abstract hooks. onCreate
 * asks the subclass for its layout and then installs R.id.toolbar as the action bar, so the layout
 * must exist before the toolbar is looked up. onPostCreate then hands over the theme's primary
 * colour and starts the delayed ad load. ParentChecker finds the first declared parent class name,
 * and both the Up arrow's navigation and the reachability check use it.
 */
package com.mivorio.dev850235.app981650;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's layout, owns the toolbar with its title and
 * the Up arrow to the parent screen, and hands the toolbar colours and the delayed ad load to the
 * screen once the screen has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of the class names in
     * getParentClassNamesArray() names an activity of this app.
     */
    public static class ParentChecker {
        /**
         * The screens pass the navigation style "material", the only style there is, so the key
         * does not change the answer.
         */
        public boolean isReachable(MivorioActivity activity, String key) {
            return findParent(activity) != null;
        }

        /**
         * The intent for the first parent name that resolves to a declared activity, or null.
         */
        static Intent findParent(MivorioActivity activity) {
            // Names are tried in array order, so an earlier entry wins when several are declared.
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                // An explicit component resolves only when the manifest declares it, which is how
                // names of screens this app lacks are skipped.
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout, which holds the toolbar R.id.toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /** True shows the Up arrow, which opens the parent named by getParentClassNamesArray(). */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Hands on the toolbar's background and text colour; -1 means the toolbar gives none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called after onCreate, when ads may be loaded again. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which returns null until the layout holding the toolbar
        // is set.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            if (isParentReachable()) {
                // getSupportActionBar is non-null here because setSupportActionBar has just
                // installed the toolbar.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the controls it inflated exist when they take the
     * toolbar colour. The text colour is left to the screen's toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int resId) {
        // When no action bar is installed, the title goes to the window instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screens inflate their own items and end with this call. Every screen passes false for
     * flag, and nothing here depends on it.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the parent screen, reusing it when it is still on the back stack, and closes this
     * one. Every other item is left to the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent forward, drops the
                // screens above it and hands it this intent rather than creating a new instance.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                // Finishing keeps this screen from staying behind when the parent was not already
                // on the stack.
                finish();
                return true;
            }
        }
        // Reached for every other item, and for Up when no parent resolves.
        return super.onOptionsItemSelected(item);
    }
}
