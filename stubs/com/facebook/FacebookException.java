// Stand-in for the Facebook Android SDK, whose sign-in service can't be had here: a login signs in the account named by the
// System properties facebook.account (user id), facebook.name, facebook.email, facebook.token, read when the login starts;
// without facebook.account the login fails through the registered callback. Logout clears it.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
