// Stand-in for the Facebook Account Kit SDK, whose sign-in service can't be had here: AccountKitActivity signs in the
// account named by the System properties accountkit.phone (PHONE login) or accountkit.email (EMAIL login), with
// accountkit.id (default: "ak" + the digits of the phone or the email) read when the login starts; without it the
// login comes back cancelled. logOut clears the account.
// loginResultWithIntent reads the result intent the stand-in activity finishes with and makes that account current.
package com.facebook.accountkit;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class AccountKit {
    private static Account currentAccount;

    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        if (data == null || !data.hasExtra("accountkit.result"))
            return null;
        if (data.getBooleanExtra("accountkit.cancelled", false))
            return new AccountKitLoginResult(true, null, null);
        String id = data.getStringExtra("accountkit.id");
        String phone = data.getStringExtra("accountkit.phone");
        Account account = new Account(id, phone != null ? new PhoneNumber(phone) : null, data.getStringExtra("accountkit.email"));
        String token = data.getStringExtra("accountkit.token");
        AccessToken accessToken = token != null ? new AccessToken(token, id) : null;
        synchronized (AccountKit.class) {
            currentAccount = account;
        }
        return new AccountKitLoginResult(false, null, accessToken);
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account account;
                synchronized (AccountKit.class) {
                    account = currentAccount;
                }
                if (account != null)
                    callback.onSuccess(account);
                else
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "No account is logged in."));
            }
        });
    }

    public static synchronized void logOut() {
        currentAccount = null;
    }
}
