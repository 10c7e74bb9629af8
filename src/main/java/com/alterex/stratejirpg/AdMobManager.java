/*
 * Wraps one Google Mobile Ads rewarded ad for the game: initialize starts the SDK on a worker
 * thread, and its completion callback queues the first preload on the UI thread. At most one
 * loaded ad is held in rewardedAd. Showing it consumes it, and a dismissal or show failure clears
 * it and starts the next load. Every outcome is passed to the owner through AdCallback. If
 * initialize has not completed, a show request only reports a cancellation and loads nothing.
 */
package com.alterex.stratejirpg;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobManager {
    private static final String TAG = "SancakAdMob";

    public interface AdCallback {
        void onAdReadyChanged(boolean ready);
        void onRewardEarned(String placementId, int rewardAmount);
        void onAdCancelled(String placementId);
        void onFallbackRequested(String placementId, String reason);
    }

    private final Activity activity;
    private final AdCallback callback;
    /**
     * The single ready ad; null means nothing can be shown. It is cleared after each show outcome.
     */
    private RewardedAd rewardedAd;
    /**
     * Blocks a second concurrent load request. It is reset on load success, load failure, or a
     * thrown exception.
     */
    private boolean isLoading = false;
    /**
     * Volatile because the SDK init callback writes it and showRewardedVideoNow reads it on the UI
     * thread.
     */
    private volatile boolean sdkInitialized = false;

    public AdMobManager(Activity activity, AdCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void initialize() {
        new Thread(() -> {
            try {
                MobileAds.initialize(activity, (InitializationStatus status) -> {
                    sdkInitialized = true;
                    Log.d(TAG, "AdMob SDK initialized.");
                    activity.runOnUiThread(this::preloadRewardedAd);
                });
            } catch (Throwable t) {
                Log.w(TAG, "AdMob init error: " + t.getMessage());
            }
        }).start();
    }

    public boolean isAdReady() {
        return rewardedAd != null;
    }

    public void preloadRewardedAd() {
        try {
            // With these guards, repeated calls (from init, dismissal and not-ready shows) put at
            // most one load in flight and never replace an ad already held.
            if (isLoading || rewardedAd != null || activity.isFinishing()) {
                return;
            }
            isLoading = true;

            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(activity, BuildConfig.ADMOB_REWARDED_UNIT_ID, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd loadedAd) {
                    rewardedAd = loadedAd;
                    isLoading = false;
                    callback.onAdReadyChanged(true);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    rewardedAd = null;
                    isLoading = false;
                    callback.onAdReadyChanged(false);
                }
            });
        } catch (Throwable t) {
            // Cleared here so a later call can retry after a synchronous failure.
            isLoading = false;
            Log.w(TAG, "AdMob preload error: " + t.getMessage());
        }
    }

    public void showRewardedVideo(final String placementId) {
        // JavaScript interface calls from GameBridge arrive off the UI thread, so the show is
        // posted to it.
        activity.runOnUiThread(() -> showRewardedVideoNow(placementId));
    }

    private void showRewardedVideoNow(final String placementId) {
        try {
            // Not ready: the caller still gets an outcome (a cancellation), and a load is
            // requested only once the SDK is up.
            if (rewardedAd == null) {
                // Reklam hazir degilse o an yuklemeyi tetikle ve iptal say
                if (sdkInitialized) {
                    preloadRewardedAd();
                }
                callback.onAdCancelled(placementId);
                return;
            }

            // A one-element array lets the reward lambda set a flag that the dismissal callback
            // can read.
            final boolean[] earned = {false};

            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clears the used ad, reports not-ready and starts the next load. A
                    // cancellation is reported only if no reward fired: closing early gives
                    // onAdCancelled, and watching to the end gives only onRewardEarned.
                    rewardedAd = null;
                    callback.onAdReadyChanged(false);
                    preloadRewardedAd();
                    if (!earned[0]) {
                        callback.onAdCancelled(placementId);
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    rewardedAd = null;
                    callback.onAdReadyChanged(false);
                    preloadRewardedAd();
                    callback.onAdCancelled(placementId);
                }
            });

            rewardedAd.show(activity, (RewardItem rewardItem) -> {
                earned[0] = true;
                callback.onRewardEarned(placementId, rewardItem.getAmount());
            });
        } catch (Throwable t) {
            Log.w(TAG, "showRewardedVideo error: " + t.getMessage());
            callback.onAdCancelled(placementId);
        }
    }
}
