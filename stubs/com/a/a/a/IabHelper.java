// Stand-in for the Google Play in-app billing helper (v3), whose store service can't be had here: setup succeeds, the
// inventory holds nothing and a purchase flow ends "User canceled.", so nothing is ever paid. Only a test's own call to
// IabHelper.setTestPurchase(sku, json) puts an owned purchase of that sku, signed by Purchase.sign, in place (the flow then ends bought, the
// inventory holds it, consumeAsync takes it away). Listeners are called on the main thread. (IabException is in src/main.)
package com.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, Purchase> testPurchases = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private String debugTag = "IabHelper";
    private boolean disposed;
    private String asyncOperation;

    public static class IabOperationException extends Exception {
        public IabOperationException(String message) {
            super(message);
        }
    }

    public static class AsyncOperationException extends IabOperationException {
        public AsyncOperationException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: json != null makes the sku owned (a purchase with that original JSON), null takes it away. */
    public static void setTestPurchase(String sku, String json) {
        synchronized (testPurchases) {
            if (json == null)
                testPurchases.remove(sku);
            else
                testPurchases.put(sku, new Purchase(sku, json));
        }
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && listener != null)
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public synchronized void dispose() throws AsyncOperationException {
        if (asyncOperation != null)
            throw new AsyncOperationException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
        disposed = true;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) throws AsyncOperationException {
        flagStartAsync("launchPurchaseFlow");
        final Purchase purchase;
        synchronized (testPurchases) {
            purchase = testPurchases.get(sku);
        }
        finish(new Runnable() {
            @Override
            public void run() {
                if (purchase == null)
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                else
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws AsyncOperationException {
        flagStartAsync("refresh inventory");
        final Inventory inventory;
        synchronized (testPurchases) {
            inventory = new Inventory(new HashMap<>(testPurchases));
        }
        finish(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws AsyncOperationException {
        flagStartAsync("consume");
        final boolean owned;
        synchronized (testPurchases) {
            owned = purchase != null && testPurchases.get(purchase.getSku()) == purchase;
            if (owned)
                testPurchases.remove(purchase.getSku());
        }
        finish(new Runnable() {
            @Override
            public void run() {
                if (owned)
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                else
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming: item not owned."));
            }
        });
    }

    /** The purchase flow has already answered its listener, so no activity result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private synchronized void flagStartAsync(String operation) throws AsyncOperationException {
        if (asyncOperation != null)
            throw new AsyncOperationException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncOperation = operation;
        if (debugLog)
            Log.d(debugTag, "Starting async operation: " + operation);
    }

    private void finish(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean stop;
                synchronized (IabHelper.this) {
                    asyncOperation = null;
                    stop = disposed;
                }
                if (!stop)
                    callback.run();
            }
        });
    }
}
