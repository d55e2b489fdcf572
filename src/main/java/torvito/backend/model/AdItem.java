package torvito.backend.model;

/**
 * Per-network switch and limits from the notice.
 */
public class AdItem {
    public boolean enable;
    public int limit;
    public int per_gem;
    public int coin_estimate;
}
