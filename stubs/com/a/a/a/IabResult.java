// Stand-in for the Google Play in-app billing helper (v3), whose store service can't be had here: setup succeeds, the
// inventory holds nothing and a purchase flow ends "User canceled.", so nothing is ever paid. Only a test's own call to
// IabHelper.setTestPurchase(sku, json) puts an owned purchase of that sku in place (the flow then ends bought, the
// inventory holds it, consumeAsync takes it away). Listeners are called on the main thread. (IabException is in src/main.)
package com.a.a.a;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = (message == null || message.trim().isEmpty()) ? "response " + response : message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
