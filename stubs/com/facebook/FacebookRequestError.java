// Stand-in for the Facebook Android SDK, whose sign-in service can't be had here: a login signs in the account named by the
// System properties facebook.account (user id), facebook.name, facebook.email, facebook.token, read when the login starts;
// without facebook.account the login fails through the registered callback. Logout clears it.
package com.facebook;

public final class FacebookRequestError {
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
