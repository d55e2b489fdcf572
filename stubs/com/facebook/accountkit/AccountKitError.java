// Stand-in for the Facebook Account Kit SDK, whose sign-in service can't be had here: AccountKitActivity signs in the
// account named by the System properties accountkit.phone (PHONE login) or accountkit.email (EMAIL login), with
// accountkit.id (default: "ak" + the digits of the phone or the email) read when the login starts; without it the
// login comes back cancelled. logOut clears the account.
package com.facebook.accountkit;

public final class AccountKitError {
    public enum Type {
        NETWORK_CONNECTION_ERROR("A request failed due to a network error"),
        SERVER_ERROR("Server generated an error"),
        LOGIN_INVALIDATED("The login request is invalid"),
        INTERNAL_ERROR("An internal consistency error has occurred"),
        ARGUMENT_ERROR("An invalid argument was given");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;
    private final String userFacingMessage;

    public AccountKitError(Type errorType, String userFacingMessage) {
        this.errorType = errorType;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return errorType;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }

    @Override
    public String toString() {
        return errorType + ": " + userFacingMessage;
    }
}
