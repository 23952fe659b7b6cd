/*
 * Gives every screen one static entry point for banners, backed by a single helper created when
 * the class loads. loadBanner hands a non-null holder to that helper only while the helper reports
 * itself enabled. resume and the consent check keep no state.
 */
package com.mivorio.dev850235.app981650;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Loads the screens' banners through the app's banner helper. Ads are off in this app, so the
 * helper is the disabled one and no banner is shown.
 */
public final class AdManager {
    /** The standard banner height. */
    private static final int BANNER_HEIGHT_DP = 50;
    /**
     * Shared by every caller of loadBanner for the life of the process, and never replaced.
     */
    private static final BannerHelperBase bannerHelper = new DisabledBannerHelper();

    private AdManager() {
    }

    /**
     * Fills the holder with a banner. The screens call it from onCreate and again from
     * onDelayedAdLoad, and a missing holder is passed as null.
     */
    public static void loadBanner(Activity activity, ViewGroup bannerHolder) {
        // A null holder or a disabled helper makes the call do nothing.
        if (bannerHolder != null && bannerHelper.isEnabled()) {
            bannerHelper.showBanner(activity, bannerHolder, BANNER_HEIGHT_DP);
        }
    }

    /** Called when a screen is restarted; no banner is held across it while ads are off. */
    public static void resume() {
    }

    /** No consent to personalized ads is ever given, so ad requests ask for non-personalized ones. */
    public static boolean hasPersonalizedAdsConsent() {
        return false;
    }
}
