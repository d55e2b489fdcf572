// Stand-in for the Facebook Account Kit SDK, whose sign-in service can't be had here: AccountKitActivity signs in the
// account named by the System properties accountkit.phone (PHONE login) or accountkit.email (EMAIL login), with
// accountkit.id (default: "ak" + the digits of the phone or the email) read when the login starts; without it the
// login comes back cancelled. logOut clears the account.
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
