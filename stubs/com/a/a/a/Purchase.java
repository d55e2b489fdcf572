// Stand-in for the Google Play in-app billing helper (v3), whose store service can't be had here: setup succeeds, the
// inventory holds nothing and a purchase flow ends "User canceled.", so nothing is ever paid. Only a test's own call to
// IabHelper.setTestPurchase(sku, json) puts an owned purchase of that sku in place (the flow then ends bought, the
// inventory holds it, consumeAsync takes it away). Listeners are called on the main thread. (IabException is in src/main.)
package com.a.a.a;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Purchase {
    private final String sku;
    private final String data;
    private final String signature;

    Purchase(String sku, String data) {
        this.sku = sku;
        this.data = data;
        this.signature = sign(data);
    }

    /** The stand-in store's signature of a purchase's JSON (hex SHA-256), which the server replacement checks. */
    public static String sign(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(("store:" + data).getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    /** The purchase's original JSON. */
    public String getData() {
        return data;
    }

    public String getSignature() {
        return signature;
    }
}
