// Stand-in for the Google Play Billing Library (1.x API): no Play Store behind it.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
