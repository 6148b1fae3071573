// Stand-in for Google Play Billing 7.x (a billing service, not rebuilt here). It connects at once,
// gives details for every product id asked for and owns nothing at first. Every purchase is
// answered unpaid (USER_CANCELED); only a test's own call to payNextPurchase() makes the next
// purchase paid, and a paid purchase stays owned until it is consumed. Callbacks arrive on the
// main thread, as Play Billing's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static boolean nextPurchasePaid = false;
    private static int orderCount = 0;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    /** For tests only: the next purchase flow ends paid instead of cancelled. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    private static synchronized boolean takeNextPurchasePaid() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The params are ignored, and build() accepts a missing listener. Play Billing's build()
         * throws unless a listener is set and pending purchases are enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    /**
     * Only the first product is used and the activity is ignored; Play Billing would show its
     * purchase screen here.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (!takeNextPurchasePaid()) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        Purchase purchase = makePurchase(product.getProductId());
        synchronized (owned) {
            owned.add(purchase);
        }
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                new ArrayList<>(Collections.singletonList(purchase))));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed = false;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    removed = owned.remove(purchase);
                    break;
                }
            }
        }
        int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onConsumeResponse(result(code), params.purchaseToken));
    }

    private Purchase makePurchase(String productId) {
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA.STAND-IN-" + nextOrderNumber())
                    .put("packageName", context.getPackageName())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not a signature made with the
            // app's Play key, so checks against that key fail on it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized int nextOrderNumber() {
        return ++orderCount;
    }
}
