package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing Library's BillingClientStateListener (see BillingClient).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
