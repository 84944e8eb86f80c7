// Stand-in for the Play billing library, which no registry here serves: the app has no billing
// service to talk to, so this client always answers unpaid (see BillingClient).
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Nothing is recorded, so build gives the same params with or without this call; the
         * library records the setting.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
