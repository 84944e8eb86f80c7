// Stand-in for the Play billing library, which no registry here serves: the app has no billing
// service to talk to, so this client always answers unpaid (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
