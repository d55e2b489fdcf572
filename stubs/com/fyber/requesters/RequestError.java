// Stand-in for the Fyber SDK, whose ad service can't be had here: a rewarded video is always available and ends completed.
package com.fyber.requesters;

public class RequestError {
    private final String description;

    public RequestError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
