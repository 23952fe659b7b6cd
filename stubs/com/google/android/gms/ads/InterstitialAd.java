package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial ad (the SDK is not served here). It loads
 * no ad over the network: loadAd makes a blank placeholder ready (onAdLoaded follows on the main
 * thread), show() opens it once, and it closes by itself after DISPLAY_MILLIS, as a user closes
 * an ad, with onAdClosed.
 */
public final class InterstitialAd {
    private static final long DISPLAY_MILLIS = 5000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    /**
     * The context is ignored here.
     */
    public InterstitialAd(Context context) {
    }

    /** The placeholder is the same for every ad unit. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The request is ignored and loading always succeeds here, unlike the SDK, where
     * onAdFailedToLoad can follow loadAd.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing unless loaded; a shown ad is used up. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        adListener.onAdOpened();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        }, DISPLAY_MILLIS);
    }
}
