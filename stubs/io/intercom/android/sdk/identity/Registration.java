// Stand-in for the Intercom support-chat SDK, whose service can't be had here: it keeps the registered user, attributes
// and launcher visibility in memory and writes every call to the Android log (tag "Intercom"); the messenger cannot open.
package io.intercom.android.sdk.identity;

import io.intercom.android.sdk.UserAttributes;

public class Registration {
    private String userId;
    private UserAttributes userAttributes;

    public Registration() {
    }

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Registration withUserAttributes(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public UserAttributes getUserAttributes() {
        return userAttributes;
    }
}
