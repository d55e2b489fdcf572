package torvito.backend.model;

/**
 * Describes one gig category entry: icon, url, title, max_coin and open.
 */
public class GigsCatResponse {
    public String icon;
    public String url;
    public String title;
    public int max_coin;
    public String open;
}
