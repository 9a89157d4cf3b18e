// Stand-in for the Google Play Billing Library (1.x API): no Play Store behind it.
// Purchases answer USER_CANCELED unless a test calls setPaying(true); callbacks come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.json.JSONObject.quote;

public class BillingClient {
    private static boolean paying;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<Purchase>> purchases = new HashMap<>();
    private boolean ready;

    /**
     * The library's BillingResponse defines more codes than these two, such as
     * SERVICE_UNAVAILABLE, ITEM_UNAVAILABLE and ITEM_ALREADY_OWNED.
     */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: then a purchase is made, unsigned, and queryPurchases lists it. */
    public static void setPaying(boolean paying) {
        BillingClient.paying = paying;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK without contacting any service, unlike the library, which reports the Play
     * service's real setup result.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    /**
     * Ignores the type and returns one bare entry per requested id, whereas the library returns
     * only products known to Play.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku));
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paying) {
            main.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
            return BillingResponse.OK;
        }
        String orderId = "GPA." + UUID.randomUUID();
        String json = String.format("{\"orderId\":%s,\"packageName\":%s,\"productId\":%s,\"purchaseTime\":%d,"
                        + "\"purchaseState\":0,\"purchaseToken\":%s}", quote(orderId), quote(activity.getPackageName()),
                quote(params.sku), System.currentTimeMillis(), quote(UUID.randomUUID().toString()));
        Purchase purchase = new Purchase(orderId, params.sku, json, "");
        purchases.computeIfAbsent(params.skuType, type -> new ArrayList<>()).add(purchase);
        main.post(() -> listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase)));
        return BillingResponse.OK;
    }

    /**
     * Lists only purchases made through this client instance in memory; the library reads the
     * user's owned purchases from Play.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(purchases.get(skuType));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
