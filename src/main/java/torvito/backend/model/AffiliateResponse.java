package torvito.backend.model;

public class AffiliateResponse extends Response {
}
