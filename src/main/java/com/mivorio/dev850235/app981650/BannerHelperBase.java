/*
 * An abstract base that each ad network's banner helper extends: a subclass reports whether it is
 * enabled and its ad type, puts an ad view on screen, and places a banner in a holder.
 */
package com.mivorio.dev850235.app981650;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner helper of one ad network; AdManager shows the screens' banners through it.
 */
public abstract class BannerHelperBase {
    protected abstract boolean isEnabled();

    protected abstract int getAdType();

    protected abstract boolean showAdView(Activity activity, View localAppAdView);

    /** Shows a banner of the given height in the holder; true when one is shown. */
    public abstract boolean showBanner(Activity activity, ViewGroup bannerHolder, int heightDp);
}
