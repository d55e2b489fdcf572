/*
 * Reports a lucky draw win: ticket total, links, content text and payment flag.
 */
package torvito.backend.model;

public class LuckDrawWonResponse {
    public int totalTicket;
    public String link;
    public String provablyFairLink;
    public String content;
    public boolean enablePayment;
}
