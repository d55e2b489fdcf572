// Stand-in for the Facebook Account Kit SDK, whose sign-in service can't be had here: AccountKitActivity signs in the
// account named by the System properties accountkit.phone (PHONE login) or accountkit.email (EMAIL login), with
// accountkit.id (default: "ak" + the digits of the phone or the email) read when the login starts; without it the
// login comes back cancelled. logOut clears the account.
// The login activity (declare it in the manifest): finishes at once with RESULT_OK and the account, or RESULT_CANCELED,
// in the intent that AccountKit.loginResultWithIntent reads. ResponseType.CODE gives no access token.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        boolean email = configuration != null && configuration.getLoginType() == LoginType.EMAIL;
        String phone = email ? null : System.getProperty("accountkit.phone");
        String mail = System.getProperty("accountkit.email");
        String login = email ? mail : phone;
        Intent result = new Intent().putExtra("accountkit.result", true);
        if (login == null || login.isEmpty()) {
            setResult(RESULT_CANCELED, result.putExtra("accountkit.cancelled", true));
        } else {
            String id = System.getProperty("accountkit.id", "ak" + (email ? login : login.replaceAll("[^0-9]", "")));
            result.putExtra("accountkit.id", id).putExtra("accountkit.phone", phone).putExtra("accountkit.email", mail);
            if (configuration == null || configuration.getResponseType() == ResponseType.TOKEN)
                result.putExtra("accountkit.token", "aktoken-" + id);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
