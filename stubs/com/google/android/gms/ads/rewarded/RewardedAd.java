/** Stand-in for the Google Mobile Ads SDK, which is not served here: only what AdMobManager calls. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Every load succeeds, and every show grants one plain reward; callbacks arrive later, on the main thread. */
public class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        // The ad unit id and the request are ignored, and no ad is fetched, unlike the SDK.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onUserEarnedReward(new RewardItem(1)));
        // Only the dismissal follows, whereas the SDK first calls onAdShowedFullScreenContent.
        main.post(fullScreenContentCallback::onAdDismissedFullScreenContent);
    }
}
