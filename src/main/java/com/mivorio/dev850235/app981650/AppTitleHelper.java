/*
 * Looks up the application label through a Context: first its resource id, then the string for
 * that id.
 */
package com.mivorio.dev850235.app981650;

import android.content.Context;

/**
 * The app's name, which the share text uses when there is no track to name.
 */
public final class AppTitleHelper {
    private AppTitleHelper() {
    }

    /** The resource of the application label. */
    public static int getAppNameResId(Context context) {
        // This is 0 when the manifest gives no label resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
