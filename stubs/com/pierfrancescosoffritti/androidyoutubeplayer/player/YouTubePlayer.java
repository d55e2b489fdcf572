// Stand-in for the android-youtube-player library, whose YouTube web player can't be had here: a simulated player.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void addListener(YouTubePlayerListener listener);
    void loadVideo(String videoId, float startSeconds);
    void play();
    void pause();
}
