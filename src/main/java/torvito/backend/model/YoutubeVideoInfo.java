package torvito.backend.model;

/**
 * Describes one video: id, type, title, minimum watch time, channel title and url.
 */
public class YoutubeVideoInfo {
    public String id;
    public String type;
    public String title;
    public int min_watch_time;
    public String channel_title;
    public String url;
}
