/*
 * Wraps one Play Billing client in a process-wide singleton. Callers set the three listeners and
 * the SKU arrays, then call build, which connects and, on success, queries details for the in-app
 * and subscription SKUs. Purchases start through purchaseInApp or purchaseSubs, and their outcome
 * comes back through onPurchasesUpdated to the purchase listener. The listeners are called without
 * null checks, so each must be set before the step that reports to it. The SKU arrays must be set
 * before the connection succeeds, or they are not queried.
 */
package com.solbeBex.pay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleBillingUtil implements PurchasesUpdatedListener {
    /**
     * Created by the first getInstance call and never reset, so every later caller shares this
     * instance and its listeners.
     */
    private static GoogleBillingUtil mGoogleBillingUtil;
    private final Context context;
    private BillingClient mBillingClient;
    /**
     * Empty by default, so queryInventory skips that SKU type until a setter supplies ids.
     */
    private String[] inAppSKUS = new String[0];
    private String[] subsSKUS = new String[0];
    private OnPurchaseFinishedListener mOnPurchaseFinishedListener;
    private OnQueryFinishedListener mOnQueryFinishedListener;
    private OnStartSetupFinishedListener mOnStartSetupFinishedListener;

    private GoogleBillingUtil(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is used. It is reduced to the application context, so the
     * singleton does not keep a passed-in Activity.
     */
    public static GoogleBillingUtil getInstance(Context context) {
        if (mGoogleBillingUtil == null) {
            mGoogleBillingUtil = new GoogleBillingUtil(context.getApplicationContext());
        }
        return mGoogleBillingUtil;
    }

    public GoogleBillingUtil setOnPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        mOnPurchaseFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnQueryFinishedListener(OnQueryFinishedListener listener) {
        mOnQueryFinishedListener = listener;
        return this;
    }

    public GoogleBillingUtil setOnStartSetupFinishedListener(OnStartSetupFinishedListener listener) {
        mOnStartSetupFinishedListener = listener;
        return this;
    }

    /**
     * Creates the client only once and registers this object as its purchase listener, but it
     * starts a new connection on every call.
     */
    public GoogleBillingUtil build() {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(context).setListener(this).build();
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The SKU queries wait for a successful setup because queryInventory needs a ready
                // client. Each non-empty type makes its own query and its own listener callback.
                if (responseCode == BillingResponse.OK) {
                    mOnStartSetupFinishedListener.onSetupSuccess();
                    queryInventory(SkuType.INAPP, inAppSKUS);
                    queryInventory(SkuType.SUBS, subsSKUS);
                } else {
                    mOnStartSetupFinishedListener.onSetupFail(responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is reported as a setup error. Nothing here reconnects, so
                // reconnecting takes another build call.
                mOnStartSetupFinishedListener.onSetupError();
            }
        });
        return this;
    }

    private void queryInventory(String skuType, String[] skus) {
        // Empty arrays return with no callback at all. A client that is not ready reports
        // onQueryError instead of querying.
        if (skus.length == 0) {
            return;
        }
        if (!mBillingClient.isReady()) {
            mOnQueryFinishedListener.onQueryError();
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(skus)).setType(skuType).build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // One success call delivers the whole detail list for this type, so a listener
                // gets up to two calls after setup, one per type.
                if (responseCode == BillingResponse.OK) {
                    mOnQueryFinishedListener.onQuerySuccess(skuDetailsList);
                } else {
                    mOnQueryFinishedListener.onQueryFail(responseCode);
                }
            }
        });
    }

    public void setInAppSKUS(String[] inAppSKUS) {
        this.inAppSKUS = inAppSKUS;
    }

    public void setSubsSKUS(String[] subsSKUS) {
        this.subsSKUS = subsSKUS;
    }

    public String[] getInAppSKUS() {
        return inAppSKUS;
    }

    public String[] getSubsSKUS() {
        return subsSKUS;
    }

    public void purchaseInApp(Activity activity, String sku) {
        purchase(activity, sku, SkuType.INAPP);
    }

    public void purchaseSubs(Activity activity, String sku) {
        purchase(activity, sku, SkuType.SUBS);
    }

    /**
     * Needs build to have created the client first. The return code of launchBillingFlow is
     * ignored, so the outcome arrives only through onPurchasesUpdated.
     */
    private void purchase(Activity activity, String sku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        mBillingClient.launchBillingFlow(activity, params);
    }

    public List<Purchase> queryPurchasesSubs() {
        List<Purchase> purchases = mBillingClient.queryPurchases(SkuType.SUBS).getPurchasesList();
        // A null list becomes an empty one, so callers can iterate it directly.
        return purchases != null ? purchases : new ArrayList<Purchase>();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // There are three outcomes. OK with a list is success, and USER_CANCELED goes to
        // onPurchError. Any other code, or OK with a null list, goes to onPurchaseFail with that
        // code; for example, 4 with null gives onPurchaseFail(4).
        if (responseCode == BillingResponse.OK && purchases != null) {
            mOnPurchaseFinishedListener.onPurchaseSuccess(purchases);
        } else if (responseCode == BillingResponse.USER_CANCELED) {
            mOnPurchaseFinishedListener.onPurchError();
        } else {
            mOnPurchaseFinishedListener.onPurchaseFail(responseCode);
        }
    }

    public interface OnStartSetupFinishedListener {
        void onSetupSuccess();

        void onSetupFail(int responseCode);

        void onSetupError();
    }

    public interface OnQueryFinishedListener {
        void onQuerySuccess(List<SkuDetails> skuDetailsList);

        void onQueryFail(int responseCode);

        void onQueryError();
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseSuccess(List<Purchase> purchase);

        void onPurchaseFail(int responseCode);

        void onPurchError();
    }
}
