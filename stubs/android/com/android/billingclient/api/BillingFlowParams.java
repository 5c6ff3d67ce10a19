package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing Library's BillingFlowParams (see BillingClient): what is to be bought.
 * With no Play Store nothing is sold, so the stand-in keeps none of it.
 */
public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public Builder setAccountId(String accountId) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
