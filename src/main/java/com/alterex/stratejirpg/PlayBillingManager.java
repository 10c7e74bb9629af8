/*
 * Connects a Play Billing client, loads the details of every product in
 * MonetizationConfig.ALL_SKUS into a shared map, and uses that map to start a purchase flow for
 * the product the game asks for. Results of a flow come back through onPurchasesUpdated.
 * restorePurchases sends purchases the account already owns down the same handlePurchase path,
 * with restored set to true. Consumables are consumed and other unacknowledged purchases are
 * acknowledged before success is reported, and a failure at that step is only logged. initialize
 * must run first, and destroy ends the connection.
 */
package com.alterex.stratejirpg;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One-time products of MonetizationConfig on Play Billing. A purchase can only be launched once the
 * client is ready and the product's details are loaded; every outcome is reported through
 * BillingCallback.
 */
public class PlayBillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "SancakBilling";

    /**
     * restored is true only for purchases reached through restorePurchases. onOpenSandboxBilling
     * is called only when a purchase cannot start and MonetizationConfig.ENABLE_SANDBOX_FALLBACK
     * is on.
     */
    public interface BillingCallback {
        void onPurchaseSuccess(String productId, String purchaseToken, boolean restored);
        void onPurchaseCancelled(String productId);
        void onOpenSandboxBilling(String productId);
    }

    private final Activity activity;
    private final BillingCallback callback;
    /**
     * Written from the details-query callback and read by launchPurchase on the caller's thread. A
     * product the query did not return never gets an entry.
     */
    private final Map<String, ProductDetails> productDetails = new ConcurrentHashMap<>();
    /**
     * Stays null until initialize builds the client, and also if building throws; destroy checks
     * for that.
     */
    private BillingClient billingClient;
    // The product of the flow in progress: purchase updates that fail carry no product id.
    private volatile String purchasingProductId;

    public PlayBillingManager(Activity activity, BillingCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void initialize() {
        // Any Throwable from building or connecting is only logged. Either way no details are
        // loaded, so every later launchPurchase takes the fallback branch.
        try {
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // Details are queried only after a successful setup. On any other code the map
                    // stays empty.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProductDetails();
                    } else {
                        Log.w(TAG, "Billing unavailable: " + result.getResponseCode());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // isReady() turns false, so purchases answer unbought from here on.
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "Billing init error: " + t.getMessage());
        }
    }

    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every SKU is queried as a one-time (INAPP) product, consumable or not; consumables are
        // told apart only later, in handlePurchase.
        for (String sku : MonetizationConfig.ALL_SKUS) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, detailsList) -> {
                    // The result code is not examined: whatever details arrive are stored under
                    // their product id, replacing any earlier entry.
                    for (ProductDetails details : detailsList) {
                        productDetails.put(details.getProductId(), details);
                    }
                });
    }

    public void launchPurchase(String productId) {
        ProductDetails details = productDetails.get(productId);
        // Details are only loaded through a client that was ready, so billingClient is set here.
        if (details == null || !billingClient.isReady()) {
            // Suppose the details query failed: gems_pouch_250 has no entry, so with the fallback
            // off the caller hears onPurchaseCancelled("gems_pouch_250") at once and no flow
            // starts.
            if (MonetizationConfig.ENABLE_SANDBOX_FALLBACK) {
                callback.onOpenSandboxBilling(productId);
            } else {
                callback.onPurchaseCancelled(productId);
            }
            return;
        }
        // This is set before the flow so that a failure can name the product. A second launch
        // before the first one ends overwrites it.
        purchasingProductId = productId;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        // A failed launch is reported through onPurchasesUpdated as well.
        activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, params));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Purchases are handled only on OK with a non-null list. Every other case, including OK
        // with a null list, reports a cancel for purchasingProductId, which is null if this
        // instance never launched a flow.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        } else {
            // A user cancel and every error alike leave the product unbought.
            callback.onPurchaseCancelled(purchasingProductId);
        }
    }

    public void restorePurchases() {
        try {
            // Each owned INAPP purchase goes through handlePurchase with restored true, and the
            // response code is not checked. If initialize never ran, billingClient is null and the
            // resulting exception is caught and logged.
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                    (result, purchases) -> {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase, true);
                        }
                    });
        } catch (Throwable t) {
            Log.w(TAG, "restorePurchases error: " + t.getMessage());
        }
    }

    private void handlePurchase(Purchase purchase, boolean restored) {
        // A pending purchase is reported once it comes back as PURCHASED.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Only the first product id of a purchase is reported.
        String productId = purchase.getProducts().get(0);
        String token = purchase.getPurchaseToken();
        // Consumables and unacknowledged purchases report success only after consume or
        // acknowledge answers OK, through reportIfOk.
        if (MonetizationConfig.CONSUMABLE_SKUS.contains(productId)) {
            // Gem packs are consumed so that they can be bought again.
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                    (result, consumedToken) -> reportIfOk(result, productId, token, restored));
        } else if (purchase.isAcknowledged()) {
            // Already acknowledged, so success is reported straight away inside onPurchasesUpdated
            // or the restore callback. This is why a restore reports such a product again every
            // time.
            callback.onPurchaseSuccess(productId, token, restored);
        } else {
            // Play refunds a purchase that is not acknowledged within three days.
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                    result -> reportIfOk(result, productId, token, restored));
        }
    }

    /**
     * On failure the callback hears neither success nor cancel. The purchase stays unconsumed or
     * unacknowledged on Play, so a later restorePurchases returns it again.
     */
    private void reportIfOk(BillingResult result, String productId, String token, boolean restored) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            callback.onPurchaseSuccess(productId, token, restored);
        } else {
            Log.w(TAG, "Finishing " + productId + " failed: " + result.getResponseCode());
        }
    }

    /**
     * Does nothing if no client was built. After endConnection the client is no longer ready, so
     * launchPurchase falls back.
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
