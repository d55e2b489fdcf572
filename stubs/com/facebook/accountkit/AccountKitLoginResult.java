// Stand-in for the Facebook Account Kit SDK, whose sign-in service can't be had here: AccountKitActivity signs in the
// account named by the System properties accountkit.phone (PHONE login) or accountkit.email (EMAIL login), with
// accountkit.id (default: "ak" + the digits of the phone or the email) read when the login starts; without it the
// login comes back cancelled. logOut clears the account.
package com.facebook.accountkit;

public final class AccountKitLoginResult {
    private final boolean cancelled;
    private final AccountKitError error;
    private final AccessToken accessToken;

    AccountKitLoginResult(boolean cancelled, AccountKitError error, AccessToken accessToken) {
        this.cancelled = cancelled;
        this.error = error;
        this.accessToken = accessToken;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public AccountKitError getError() {
        return error;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
