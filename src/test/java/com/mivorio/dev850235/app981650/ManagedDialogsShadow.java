/*
 * Routes an activity's managed-dialog calls past Robolectric's handling and into the framework's
 * own Activity methods. Each @Implementation method passes its arguments unchanged through a
 * reflector built for the shadowed realActivity. The @Direct methods on ActivityDialogs reach the
 * real implementation rather than this shadow, so a call never loops back into this class.
 */
package com.mivorio.dev850235.app981650;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric keeps an activity's managed dialogs (showDialog) in a map of its
 * own, which prepares a dialog only when it creates it and forgets the dialogs when the activity
 * is recreated. Android prepares a dialog at every show and shows it again after a rotation; with
 * this shadow (robolectric.properties) the framework's own code does both.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    protected void showDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * Each method here must keep the exact name and parameter types of the Activity method it
     * targets, because the reflector finds the target by that signature.
     */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
