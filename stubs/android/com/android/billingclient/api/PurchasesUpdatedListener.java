package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing Library's PurchasesUpdatedListener (see BillingClient).
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
