/*
 * Loads and shows AdMob interstitial ads for the shared interstitial base, and pauses the app's
 * audio service while an ad is on screen. The expected order is initializeInterstitial, which
 * creates the ad, builds a request and starts loading; then isInterstitialLoaded to check
 * readiness; then showInterstitial to pause audio and display it. The ad listener resumes paused
 * audio and notifies the base when the ad closes, and drops the ad when loading fails. The audio
 * state passes between showInterstitial and the listener through static fields of
 * InterstitialHelperBase, so every helper instance shares it.
 */
package com.mivorio.dev850235.app981650;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {
    private String adUnitId;
    /**
     * Set to null after the ad closes, fails to load, or is destroyed or cleared, so each shown ad
     * needs a new initializeInterstitial call before another can be shown.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitialHelper(String unitId) {
        this.adUnitId = unitId;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final int getAdType() {
        return AdType.ADMOB;
    }

    /**
     * Returns the builder unchanged when it is null or the list is empty. Otherwise it adds each
     * id in list order. When the builder is non-null, testDevices must not be null, because
     * isEmpty is called on it.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (!(builder == null || testDevices.isEmpty())) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        return builder;
    }

    /**
     * Builds a new request for every load, so the consent check below reflects the consent state
     * at load time rather than at construction.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adBuilder = addTestDevices(adBuilder, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"}));
        String stringDeviceIds = "";
        if (!(stringDeviceIds == null || stringDeviceIds.isEmpty())) {
            List<String> testDeviceList = new ArrayList();
            if (!(stringDeviceIds == null || stringDeviceIds.isEmpty())) {
                testDeviceList = Arrays.asList(stringDeviceIds.split("\\s*,\\s*"));
            }
            adBuilder = addTestDevices(adBuilder, testDeviceList);
        }
        // Without consent for personalized ads, request non-personalized ones.
        if (!AdManager.hasPersonalizedAdsConsent()) {
            // The "npa" = "1" extras are attached for the AdMobAdapter network only, and only when
            // consent is absent.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adBuilder.build();
    }

    @Override
    protected final boolean initializeInterstitial(Activity context) {
        if (context != null) {
            new StringBuilder("initializeInterstitial: AdMob unitID - ").append(this.adUnitId);
            // Each call replaces any earlier ad object with a new one built on the application
            // context, so a previously loaded ad is discarded.
            this.interstitialAd = new InterstitialAd(context.getApplicationContext());
            this.interstitialAd.setAdUnitId(this.adUnitId);
            if (this.interstitialAd != null) {
                // A freshly created ad is not yet loaded, so the listener is set and a load is
                // started on every successful call.
                if (!this.interstitialAd.isLoaded()) {
                    AdRequest interstitialRequest = AdMobInterstitialHelper.buildAdRequest();
                    this.interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Dropping the reference first makes isInterstitialLoaded report false
                            // from here on.
                            AdMobInterstitialHelper.this.interstitialAd = null;
                            Context shownContext = InterstitialHelperBase.interstitialContext;
                            // Resume the audio that was paused while the ad was shown.
                            if (!(shownContext == null || !InterstitialHelperBase.audioServiceExists)) {
                                InterstitialHelperBase.stopListeningForAudioPause();
                                // pausedAudioItem is non-null only if an item was recorded as
                                // paused. In that case PLAY_IF_PAUSED carries it back to
                                // AudioService and the field is cleared so it cannot be resumed
                                // twice.
                                if (InterstitialHelperBase.pausedAudioItem != null) {
                                    Intent playIntent = new Intent("com.mivorio.dev850235.app981650.audio.action.PLAY_IF_PAUSED", null, shownContext, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                    shownContext.startService(playIntent);
                                    InterstitialHelperBase.pausedAudioItem = null;
                                } else {
                                    InterstitialHelperBase.listeningForAudioPause = false;
                                }
                            }
                            // Clearing the shared context ensures a later close with no matching
                            // show skips the audio resume block.
                            InterstitialHelperBase.interstitialContext = null;
                            AdMobInterstitialHelper.this.onInterstitialClosed();
                        }

                        @Override
                        public final void onAdLoaded() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId)) {
                            }
                        }

                        @Override
                        public final void onAdFailedToLoad(int cause) {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId)) {
                            }
                            // A failed load leaves no ad, so isInterstitialLoaded returns false
                            // until the next initializeInterstitial.
                            AdMobInterstitialHelper.this.interstitialAd = null;
                            AdMobInterstitialHelper.this.onInterstitialFailed();
                        }

                        @Override
                        public final void onAdOpened() {
                            if ("${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitialHelper.this.adUnitId)) {
                            }
                        }
                    });
                    this.interstitialAd.loadAd(interstitialRequest);
                }
                return true;
            }
        }
        return false;
    }

    // Pauses any playing audio while the ad is shown; it is resumed when the ad closes.
    @Override
    protected final boolean showInterstitial(Activity context) {
        new StringBuilder("showInterstitial - AdMob unitID").append(this.adUnitId);
        // Without a loaded ad it returns false before touching any shared audio state.
        if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
            return false;
        }
        InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(context);
        InterstitialHelperBase.interstitialContext = context;
        // Listening starts before the pause intent is sent, so a reply from the service is not
        // missed.
        startListeningForAudioPause();
        listeningForAudioPause = true;
        // startService returns null when no matching service is found, so the flag records whether
        // AudioService exists.
        audioServiceExists = context.startService(new Intent("com.mivorio.dev850235.app981650.audio.action.PAUSE_IF_PLAYING", null, context, AudioService.class)) != null;
        new StringBuilder("Audio service exists: ").append(audioServiceExists);
        // With no service, the listening state and shared context are undone, so onAdClosed will
        // skip the resume. The ad is still shown and true is returned.
        if (!audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            interstitialContext = null;
            listeningForAudioPause = false;
            InterstitialHelperBase.stopListeningForAudioPause();
        }
        this.interstitialAd.show();
        return true;
    }

    @Override
    protected final void destroyInterstitial() {
        // This only drops the reference; no SDK teardown call is made, and clearInterstitial
        // behaves the same way.
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final void clearInterstitial() {
        if (this.interstitialAd != null) {
            this.interstitialAd = null;
        }
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        // True only when an ad exists and the SDK reports it loaded; this is the same check that
        // showInterstitial uses to decide whether to show.
        return this.interstitialAd != null && this.interstitialAd.isLoaded();
    }
}
