// Stand-in for the Google Play in-app billing helper (v3), whose store service can't be had here: setup succeeds, the
// inventory holds nothing and a purchase flow ends "User canceled.", so nothing is ever paid. Only a test's own call to
// IabHelper.setTestPurchase(sku, json) puts an owned purchase of that sku in place (the flow then ends bought, the
// inventory holds it, consumeAsync takes it away). Listeners are called on the main thread. (IabException is in src/main.)
package com.a.a.a;

import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
