// Stand-in for the Google Play in-app billing helper (v3), whose store service can't be had here: setup succeeds, the
// inventory holds nothing and a purchase flow ends "User canceled.", so nothing is ever paid. Only a test's own call to
// IabHelper.setTestPurchase(sku, json) puts an owned purchase of that sku in place (the flow then ends bought, the
// inventory holds it, consumeAsync takes it away). Listeners are called on the main thread. (IabException is in src/main.)
package com.a.a.a;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String data;

    Purchase(String itemType, String sku, String data) {
        this.itemType = itemType;
        this.sku = sku;
        this.data = data;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    /** The purchase's original JSON. */
    public String getData() {
        return data;
    }
}
