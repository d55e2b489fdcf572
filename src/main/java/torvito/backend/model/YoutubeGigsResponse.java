package torvito.backend.model;

/**
 * Holds an int ts, a success flag, a gid string and one YoutubeVideoInfo block.
 */
public class YoutubeGigsResponse {
    public int ts;
    public boolean success;
    public String gid;
    public YoutubeVideoInfo video_info;
}
