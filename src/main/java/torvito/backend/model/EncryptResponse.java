package torvito.backend.model;

/**
 * Adds a callback string to the shared success and message reply fields.
 */
public class EncryptResponse extends Response {
    public String callback;
}
