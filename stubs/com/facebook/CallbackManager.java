// Stand-in for the Facebook Android SDK, whose sign-in service can't be had here: a login signs in the account named by the
// System properties facebook.account (user id), facebook.name, facebook.email, facebook.token, read when the login starts;
// without facebook.account the login fails through the registered callback. Logout clears it.
// The login result is handed to the callback directly (posted to the main thread), so onActivityResult has nothing to handle.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
