// Stand-in for the android-youtube-player library, whose YouTube web player can't be had here: a simulated player.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;

public interface YouTubePlayerListener {
    void onReady();
    void onStateChange(PlayerConstants.PlayerState state);
    void onError(PlayerConstants.PlayerError error);
    void onCurrentSecond(float second);
}
