package torvito.backend.model;

/**
 * Reuses every GigsCatResponse field unchanged and adds nothing of its own.
 */
public class GigsFeaturedResponse extends GigsCatResponse {
}
