/*
 * Exposes native services to the game page's JavaScript: MainActivity registers it as
 * NativeBridge. It keeps one JSON save string in private SharedPreferences and reports the version
 * name. It forwards ad and purchase requests to the managers passed in and plays short vibration
 * patterns. Methods marked @JavascriptInterface are callable from the page.
 */
package com.alterex.stratejirpg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

public class GameBridge {
    private static final String PREFS_NAME = "sancak_ve_taht_save_v1";
    private static final String KEY_SAVE_JSON = "campaign_state_json";

    private final MainActivity activity;
    private final SharedPreferences prefs;
    private final AdMobManager adMobManager;
    private final PlayBillingManager billingManager;

    public GameBridge(MainActivity activity, AdMobManager adMobManager, PlayBillingManager billingManager) {
        this.activity = activity;
        this.adMobManager = adMobManager;
        this.billingManager = billingManager;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String loadGameState() {
        // With no save stored, JavaScript receives an empty string, not null.
        return prefs.getString(KEY_SAVE_JSON, "");
    }

    @JavascriptInterface
    public void saveGameState(String json) {
        // A null or empty payload is ignored, so it cannot wipe an existing save. Erasing goes
        // through clearGameState.
        if (json == null || json.isEmpty()) {
            return;
        }
        // apply writes to disk asynchronously but updates the in-memory prefs at once, so a
        // following loadGameState sees the new value.
        prefs.edit().putString(KEY_SAVE_JSON, json).apply();
    }

    @JavascriptInterface
    public void clearGameState() {
        prefs.edit().remove(KEY_SAVE_JSON).apply();
    }

    @JavascriptInterface
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public boolean isRewardedAdReady() {
        return adMobManager.isAdReady();
    }

    @JavascriptInterface
    public void showRewardedVideo(String placementId) {
        // A null placement falls back to "supply_caravan", so ad callbacks always carry a name.
        adMobManager.showRewardedVideo(placementId == null ? "supply_caravan" : placementId);
    }

    @JavascriptInterface
    public void purchaseProduct(String productId) {
        if (productId == null || productId.isEmpty()) {
            return;
        }
        billingManager.launchPurchase(productId);
    }

    @JavascriptInterface
    public void restorePurchases() {
        billingManager.restorePurchases();
    }

    @JavascriptInterface
    public boolean isSandboxFallbackEnabled() {
        return BuildConfig.ENABLE_SANDBOX_FALLBACK;
    }

    @JavascriptInterface
    public void vibrate(String pattern) {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // These are the defaults for any other pattern, including null: 22 ms at amplitude 90
            // on the 1–255 scale.
            long durationMs = 22;
            int amplitude = 90;
            if ("medium".equals(pattern)) {
                durationMs = 35;
                amplitude = 150;
            } else if ("heavy".equals(pattern)) {
                durationMs = 55;
                amplitude = 220;
            } else if ("victory".equals(pattern)) {
                // Waveform timings alternate off and on: 0 ms wait, 45 ms on, 60 ms off, 80 ms on.
                // The -1 means no repeat. Before API 26 a single 120 ms pulse is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0L, 45L, 60L, 80L}, -1));
                } else {
                    vibrator.vibrate(120L);
                }
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, amplitude));
            } else {
                // The pre-API-26 call has no amplitude, so only the duration differs between
                // patterns.
                vibrator.vibrate(durationMs);
            }
        } catch (Exception ignored) {
        }
    }
}
