package com.mivorio.dev850235.app981650;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner helper that is always off. It has type NONE and never shows any view.
 */
public final class DisabledBannerHelperAlt extends BannerHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean showAdView(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean showBanner(Activity activity, ViewGroup bannerHolder, int heightDp) {
        return false;
    }
}
