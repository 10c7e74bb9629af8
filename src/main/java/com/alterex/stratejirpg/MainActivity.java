/*
 * Hosts the game as a full-screen WebView loading bundled HTML from the app assets. It creates
 * AdMobManager and PlayBillingManager with callbacks that turn each native event into a call to a
 * global JavaScript function through sendJsEvent. GameBridge is registered as NativeBridge before
 * the page loads. Lifecycle changes are forwarded to the page as visibility events, and the Back
 * button is handed to the page, which decides whether the activity finishes.
 */
package com.alterex.stratejirpg;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    private static final String TAG = "SancakMain";
    private WebView webView;
    private AdMobManager adMobManager;
    private PlayBillingManager billingManager;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.parseColor("#0D0F14"));
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Posted so it runs once the layout is attached. enableImmersiveFullscreen returns early
        // while the decor view is still null, and onWindowFocusChanged applies it again later.
        layout.post(this::enableImmersiveFullscreen);

        // On any failure the error is logged and the dark layout stays on screen. Fields not yet
        // assigned stay null, which the lifecycle methods and sendJsEvent check for.
        try {
            webView = new WebView(this);
            webView.setBackgroundColor(Color.parseColor("#0D0F14"));
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Each callback becomes a guarded call to a window function with JSON-quoted strings.
            // For example, onRewardEarned("supply_caravan", 10) runs
            // window.onNativeRewardEarned("supply_caravan", 10).
            adMobManager = new AdMobManager(this, new AdMobManager.AdCallback() {
                @Override public void onAdReadyChanged(boolean ready) {
                    sendJsEvent("onNativeAdReadyChanged", ready ? "true" : "false");
                }
                @Override public void onRewardEarned(String placementId, int rewardAmount) {
                    sendJsEvent("onNativeRewardEarned", quote(placementId) + ", " + rewardAmount);
                }
                @Override public void onAdCancelled(String placementId) {
                    sendJsEvent("onNativeAdCancelled", quote(placementId));
                }
                @Override public void onFallbackRequested(String placementId, String reason) {
                    sendJsEvent("onNativeFallbackVideoAd", quote(placementId) + ", " + quote(reason));
                }
            });

            billingManager = new PlayBillingManager(this, new PlayBillingManager.BillingCallback() {
                @Override public void onPurchaseSuccess(String productId, String purchaseToken, boolean restored) {
                    sendJsEvent("onNativePurchaseSuccess", quote(productId) + ", " + quote(purchaseToken) + ", " + (restored ? "true" : "false"));
                }
                @Override public void onPurchaseCancelled(String productId) {
                    sendJsEvent("onNativePurchaseCancelled", quote(productId));
                }
                @Override public void onOpenSandboxBilling(String productId) {
                    sendJsEvent("onNativeOpenSandboxBilling", quote(productId));
                }
            });

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            // Lets game audio and video start without a user tap.
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);
            settings.setSupportZoom(false);
            settings.setTextZoom(100);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);

            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient());

            GameBridge bridge = new GameBridge(this, adMobManager, billingManager);
            // A JavaScript interface becomes visible on the next page load, so it is added before
            // loadUrl and window.NativeBridge exists from the first script.
            webView.addJavascriptInterface(bridge, "NativeBridge");

            // Managers start before the page loads. Events fired before the page defines its
            // handlers are dropped by sendJsEvent's existence check.
            adMobManager.initialize();
            billingManager.initialize();
            webView.loadUrl("file:///android_asset/game/index.html");
        } catch (Throwable t) {
            Log.e(TAG, "Initialization error", t);
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null) {
                    // The result arrives JSON-encoded, so the string exit comes back as "exit"
                    // with quotes; contains still matches. Without GameApp.handleBackButton, the
                    // expression yields 'exit'. Any other return value keeps the activity open.
                    webView.evaluateJavascript(
                        "(window.GameApp && window.GameApp.handleBackButton) ? window.GameApp.handleBackButton() : 'exit'",
                        value -> {
                            if (value != null && value.contains("exit")) {
                                finish();
                            }
                        }
                    );
                } else {
                    // With no WebView there is nothing to ask, so Back closes the activity.
                    finish();
                }
            }
        });
    }

    private void enableImmersiveFullscreen() {
        try {
            Window window = getWindow();
            if (window == null) {
                return;
            }
            View decor = window.peekDecorView();
            if (decor == null) {
                return;
            }

            // Lets content draw behind the system bars so hiding them gives a true full screen.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // Picks the API-level specific insets controller for this window
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decor);

            controller.hide(WindowInsetsCompat.Type.systemBars());
            // A swipe shows the bars only temporarily. When focus returns, onWindowFocusChanged
            // hides them again.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } catch (Throwable ignored) {
        }
    }

    @Override public void onResume() {
        super.onResume();
        try {
            if (webView != null) {
                webView.onResume();
                // The page is told it is visible after the WebView resumes. onPause sends the
                // hidden event before pausing, so the script still runs.
                sendJsEvent("onAppVisibilityChanged", "true");
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveFullscreen();
        }
    }
    @Override public void onPause() {
        super.onPause();
        try {
            if (webView != null) {
                sendJsEvent("onAppVisibilityChanged", "false");
                webView.onPause();
            }
        } catch (Throwable ignored) {}
    }
    @Override public void onDestroy() {
        try {
            // Billing and the WebView are released before super.onDestroy.
            if (billingManager != null) billingManager.destroy();
            if (webView != null) webView.destroy();
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    private void sendJsEvent(String eventName, String args) {
        runOnUiThread(() -> {
            try {
                if (webView != null) {
                    // eventName goes into the script as is, and args must already be valid
                    // JavaScript (strings pass through quote). The existence check makes an
                    // undefined handler a no-op.
                    String js = "if (window." + eventName + ") { window." + eventName + "(" + args + "); }";
                    webView.evaluateJavascript(js, null);
                }
            } catch (Throwable ignored) {}
        });
    }

    private String quote(String s) {
        // null becomes "", then JSONObject.quote produces an escaped string literal; for example,
        // a"b becomes "a\"b".
        return JSONObject.quote(s == null ? "" : s);
    }
}
