package com.mivorio.dev850235.app981650;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad view helper that is always off. It reports ad type NONE and every method returns false.
 */
public final class DisabledAdViewHelper extends BannerHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean showAdView(Activity activity, View localAppAdView) {
        return false;
    }

    @Override
    public final boolean showBanner(Activity context, ViewGroup bannerHolder, int heightDp) {
        return false;
    }
}
