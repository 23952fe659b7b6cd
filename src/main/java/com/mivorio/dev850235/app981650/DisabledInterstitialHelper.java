/*
 * Interstitial helper that is permanently off. It reports ad type NONE, its initialize, loaded and
 * show methods all return false, and destroy does nothing, so callers always fall through to the
 * no-ad path.
 */
package com.mivorio.dev850235.app981650;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean initializeInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final void destroyInterstitial() {
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }
}
