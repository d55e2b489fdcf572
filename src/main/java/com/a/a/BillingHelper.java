/*
 * Wraps one shared IabHelper in static state to run a purchase-then-consume cycle and report each
 * outcome to a single BillingListener. initialize starts setup and calls onReady on success.
 * launchPurchase records the SKU and opens the purchase flow. A successful purchase triggers an
 * inventory query, whose purchase for the recorded SKU is consumed, and its data and signature go
 * to onConsumed. Failures at any step go to onError, and the host activity must pass its results
 * through forwardActivityResult.
 */
package com.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.a.a.a.IabHelper;
import com.a.a.a.IabResult;
import com.a.a.a.Inventory;
import com.a.a.a.Purchase;

public class BillingHelper
{
	/**
	 * Package-private entry the purchase callback uses to start the query-and-consume step.
	 */
	static void refreshInventory() {
        queryInventory();
	}

	public interface BillingListener
	{
		public void onReady();
		public void onConsumed(String data, String dataSignature);
		public void onError(String error);
	}

    /**
     * Set true only when setup succeeds; launchPurchase needs it together with a non-null helper.
     */
    private static boolean setupDone = false;
	private static BillingListener listener;
    private static IabHelper helper;
    /**
     * SKU of the latest launch; queryInventory consumes the owned purchase with this SKU, so a
     * second launch before the first finishes changes which item gets consumed.
     */
    private static String currentSku;
    private static int purchaseRequestCode = 1001;

    private static boolean debugLogging = false;

    public static void initialize(Context context, BillingListener listener, String publicKey, boolean debugLogging)
    {
        BillingHelper.debugLogging = debugLogging;
        BillingHelper.listener = listener;
        helper = new IabHelper(context, publicKey);

        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("IAB", "onIabSetupFinished, " + result);
                if (result.isSuccess()) {
                    setupDone = true;
                    BillingHelper.listener.onReady();
                } else {
                    // After a failed setup the helper is released and neither onReady nor onError
                    // is called.
                    dispose();
                }
            }
        });
    }

    public static void dispose()
    {
        // The null check makes repeated calls harmless, and clearing helper afterwards makes
        // launchPurchase do nothing and forwardActivityResult return true.
        if (helper != null) {
            try {
                helper.dispose();
            } catch (IabHelper.AsyncOperationException e) {
                e.printStackTrace();
            }

            helper = null;
        }

    }

    public static void launchPurchase(final Activity activity, final String sku) throws IabHelper.AsyncOperationException {
        // Without completed setup this returns without starting a purchase or notifying the
        // listener.
        if (helper != null && setupDone)
        {
            currentSku = sku;

            // A finished purchase is consumed through an inventory query
            IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isFailure()) {
                        BillingHelper.listener.onError(result.getMessage());
                    } else {
                        BillingHelper.refreshInventory();
                    }
                }
            };

            helper.launchPurchaseFlow(activity, sku, purchaseRequestCode, listener, "");

            helper.enableDebugLogging(debugLogging, "IAB");
        }
    }

    private static void queryInventory()
    {
        // Inside this callback, listener still refers to the static BillingListener, because the
        // local variable of that name is declared further down.
        final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (result.isSuccess()) {
                    listener.onConsumed(purchase.getData(), purchase.getSignature());
                } else {
                    listener.onError(result.getMessage());
                }
            }
        };

        IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isFailure()) {
                    // Qualified with the class name because the local listener hides the static
                    // field here.
                    BillingHelper.listener.onError(result.getMessage());
                } else {
                    try {
                        Purchase purchase = inv.getPurchase(currentSku);
                        // Consumption runs asynchronously, and its result arrives at
                        // consumeListener.
                        helper.consumeAsync(purchase, consumeListener);
                    } catch (IabHelper.AsyncOperationException e) {
                        BillingHelper.listener.onError(e.getMessage());
                    }
                }
            }
        };

        try {
            helper.queryInventoryAsync(listener);
        } catch (IabHelper.AsyncOperationException e) {
            BillingHelper.listener.onError(e.getMessage());
        }

    }

	// Returns true when the billing helper did not handle the activity result
	public static boolean forwardActivityResult(int requestCode, int responseCode, Intent data)
	{
        // With no helper, nothing can claim the result, so the caller is told to handle it.
        if (helper != null) {
            return !helper.handleActivityResult(requestCode, responseCode, data);
        }

        return true;
	}
}
