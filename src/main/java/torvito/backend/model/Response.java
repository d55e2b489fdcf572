package torvito.backend.model;

/**
 * Common server reply: a success flag and an optional message.
 */
public class Response {
    public boolean success;
    public String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
