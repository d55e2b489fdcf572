/*
 * Extends the YouTube gig reply with a second video info block, page_info.
 */
package torvito.backend.model;

public class AutoRedirectGigsResponse extends YoutubeGigsResponse {
    public YoutubeVideoInfo page_info;
}
