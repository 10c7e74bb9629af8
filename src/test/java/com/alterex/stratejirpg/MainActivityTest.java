/*
 * Robolectric tests that start MainActivity and act as the page, calling the GameBridge that the
 * activity registers as NativeBridge. They check what the page would see: the save kept in
 * SharedPreferences, vibration, and the scripts evaluated on the WebView. @Config installs
 * RecordingWebView as the WebView shadow so that every script is kept in order, and event() builds
 * the guarded calls the tests expect. The ad stubs post their callbacks to the main looper, so
 * tests idle or step that looper to let those callbacks run. JUnit creates a new instance for each
 * test, so each test gets its own activity.
 */
package com.alterex.stratejirpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page's part: every call goes through the bridge that MainActivity registers on its WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /** Robolectric keeps only the last evaluated script; this keeps them all, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView shadow. Tests reach it through Shadow.extract and clear it to look
         * only at scripts from a later point.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // super still runs so that getLastEvaluatedJavascript and its callback keep working
            // for the tests that read them.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so the page is loaded and the
     * first ad load has begun before any test body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * The WebView is found as the first child of the first child of the content view. If
     * MainActivity nests its layout differently, every test here fails.
     */
    private final WebView webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
    private final GameBridge bridge = (GameBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    private final List<String> scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

    /**
     * For example, event("onAppVisibilityChanged", "false") gives "if
     * (window.onAppVisibilityChanged) { window.onAppVisibilityChanged(false); }".
     */
    private static String event(String name, String args) {
        return "if (window." + name + ") { window." + name + "(" + args + "); }";
    }

    /** Ad init runs on a worker thread that posts back to the main looper. */
    private void awaitAdReady() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, which is about five seconds, idling the main
        // looper each time so the posted load callback can run. On timeout it returns quietly and
        // leaves the failure to the test's own assertion.
        for (int i = 0; i < 500 && !bridge.isRewardedAdReady(); i++) {
            Thread.sleep(10);
            mainLooper.idle();
        }
    }

    @Test
    public void startLoadsThePageWithTheBridge() {
        assertNotNull(bridge);
        assertEquals("file:///android_asset/game/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void saveIgnoresBlankPayloadsAndLoadReturnsTheSave() {
        // With no save yet, the bridge returns the empty string, not null.
        assertEquals("", bridge.loadGameState());
        bridge.saveGameState("{\"turn\":3}");
        // A null or empty payload must leave the earlier save in place.
        bridge.saveGameState(null);
        bridge.saveGameState("");
        assertEquals("{\"turn\":3}", bridge.loadGameState());
        // This pins the preferences file name and the key, so renaming either in MainActivity
        // fails here.
        assertEquals("{\"turn\":3}", activity.getSharedPreferences("sancak_ve_taht_save_v1", Context.MODE_PRIVATE)
                .getString("campaign_state_json", null));
    }

    @Test
    public void clearRemovesTheSave() {
        bridge.saveGameState("{\"turn\":3}");
        bridge.clearGameState();
        assertEquals("", bridge.loadGameState());
    }

    @Test
    public void appVersionIsTheBuildVersion() {
        assertEquals("2.0.0", bridge.getAppVersion());
    }

    @Test
    public void sandboxFallbackIsOff() {
        assertFalse(bridge.isSandboxFallbackEnabled());
    }

    @Test
    public void vibratePatterns() {
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        bridge.vibrate("medium");
        // medium lasts 35 ms, and a name the bridge does not know falls back to 22 ms. victory
        // plays a pattern rather than a single duration.
        assertEquals(35, vibrator.getMilliseconds());
        bridge.vibrate("unknown");
        assertEquals(22, vibrator.getMilliseconds());
        bridge.vibrate("victory");
        assertEquals(Arrays.toString(new long[]{0L, 45L, 60L, 80L}), Arrays.toString(vibrator.getPattern()));
    }

    @Test
    public void backFinishesOnlyWhenThePageAnswersExit() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The page's answer is fed in by hand, as the JSON-quoted string evaluateJavascript
        // delivers. Only "exit" finishes the activity.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"menu\"");
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        controller.pause();
        assertEquals(event("onAppVisibilityChanged", "false"), shadowOf(webView).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals(event("onAppVisibilityChanged", "true"), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void startLoadsARewardedAd() throws InterruptedException {
        awaitAdReady();
        assertTrue(bridge.isRewardedAdReady());
        // contains rather than equals, because other startup scripts are recorded as well.
        assertTrue(scripts.contains(event("onNativeAdReadyChanged", "true")));
    }

    @Test
    public void rewardedVideoRewardsThenLoadsTheNext() throws InterruptedException {
        awaitAdReady();
        // Drops the startup scripts so the list holds only what this show produces.
        scripts.clear();
        // With a null id the test expects the reward to be named supply_caravan, with the stub's
        // amount of 1. idle runs the reward, then the dismissal, then the load that the dismissal
        // started, so readiness goes false and then true.
        bridge.showRewardedVideo(null);
        mainLooper.idle();
        assertEquals(Arrays.asList(
                event("onNativeRewardEarned", "\"supply_caravan\", 1"),
                event("onNativeAdReadyChanged", "false"),
                event("onNativeAdReadyChanged", "true")), scripts);
    }

    @Test
    public void rewardedVideoWithoutAnAdIsCancelled() throws InterruptedException {
        awaitAdReady();
        bridge.showRewardedVideo("supply_caravan");
        mainLooper.runOneTask(); // the reward
        // The next ad's load callback is still queued, so no ad is ready and the second show is
        // cancelled under its own id.
        mainLooper.runOneTask(); // the dismissal, which starts loading the next ad
        bridge.showRewardedVideo("siege_bonus");
        assertEquals(event("onNativeAdCancelled", "\"siege_bonus\""), shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void purchaseWithoutPlayStoreIsCancelled() {
        // Robolectric has no Play Store, so no product details load and, with the fallback off,
        // the product is reported cancelled.
        bridge.purchaseProduct("gems_pouch_250");
        assertEquals(event("onNativePurchaseCancelled", "\"gems_pouch_250\""), shadowOf(webView).getLastEvaluatedJavascript());
        int heard = scripts.size();
        // Empty and null ids are dropped without evaluating any script.
        bridge.purchaseProduct("");
        bridge.purchaseProduct(null);
        assertEquals(heard, scripts.size());
    }

    @Test
    public void paidPurchaseIsReportedOnceFinishedAndPendingOneWaits() throws Exception {
        // Here a gem pack's consumption fails (no Play Store), so it is not reported either.
        Field field = MainActivity.class.getDeclaredField("billingManager");
        // billingManager is a private field of MainActivity and is read by reflection, so renaming
        // it breaks this test.
        field.setAccessible(true);
        scripts.clear();
        ((PlayBillingManager) field.get(activity)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Arrays.asList(purchase("vip_royal_pass", "tok-pending", 4), purchase("gems_pouch_250", "tok-gems", 0),
                        purchase("vip_royal_pass", "tok-vip", 0)));
        // Only tok-vip is reported. The pending purchase is skipped in handlePurchase, and the gem
        // pack's consume does not answer OK.
        assertEquals(Arrays.asList(event("onNativePurchaseSuccess", "\"vip_royal_pass\", \"tok-vip\", false")), scripts);
    }

    /**
     * Builds a Purchase from raw purchase JSON with an empty signature. Every one is marked
     * acknowledged, so non-consumables skip acknowledgePurchase.
     */
    private static Purchase purchase(String productId, String token, int state) throws JSONException {
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + ",\"acknowledged\":true}", "");
    }

    @Test
    public void restoreWithoutPlayStoreReportsNothing() {
        scripts.clear();
        // The purchase query finds nothing here, so the page must hear nothing even after the
        // looper is idled.
        bridge.restorePurchases();
        mainLooper.idle();
        assertEquals(new ArrayList<String>(), scripts);
    }
}
