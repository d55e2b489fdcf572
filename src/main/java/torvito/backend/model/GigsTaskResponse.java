package torvito.backend.model;

/**
 * Describes one gig task by title, status, coins and id, all kept as strings.
 */
public class GigsTaskResponse {
    public String title;
    public String status;
    public String coins;
    public String id;
}
