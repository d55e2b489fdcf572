// Stand-in for the android-youtube-player library, whose YouTube web player can't be had here: a simulated player.
// initialize() reports onInitSuccess, then onReady. loadVideo/play report PLAYING and one onCurrentSecond per second
// (Handler on the main looper), and ENDED at the video length: System property "youtube.video.length" (seconds, default 60).
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimulatedPlayer player = new SimulatedPlayer();

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View inflateCustomPlayerUI(int layoutId) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(view);
        return view;
    }

    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onInitSuccess(player);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (YouTubePlayerListener l : player.listeners()) {
                            l.onReady();
                        }
                    }
                });
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void release() {
        handler.removeCallbacksAndMessages(null);
        player.listeners.clear();
    }

    private class SimulatedPlayer implements YouTubePlayer, Runnable {
        final List<YouTubePlayerListener> listeners = new ArrayList<>();
        private String videoId;
        private float second;
        private boolean playing;

        List<YouTubePlayerListener> listeners() {
            return new ArrayList<>(listeners);
        }

        @Override
        public void addListener(YouTubePlayerListener listener) {
            listeners.add(listener);
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            this.videoId = videoId;
            second = startSeconds;
            playing = false;
            play();
        }

        @Override
        public void play() {
            if (videoId == null || playing || second >= length()) {
                return;
            }
            playing = true;
            handler.removeCallbacks(this);
            for (YouTubePlayerListener l : listeners()) {
                l.onStateChange(PlayerConstants.PlayerState.PLAYING);
                l.onCurrentSecond(second);
            }
            handler.postDelayed(this, 1000);
        }

        @Override
        public void pause() {
            handler.removeCallbacks(this);
            if (playing) {
                playing = false;
                for (YouTubePlayerListener l : listeners()) {
                    l.onStateChange(PlayerConstants.PlayerState.PAUSED);
                }
            }
        }

        @Override
        public void run() {
            second = Math.min(second + 1, length());
            boolean ended = second >= length();
            if (ended) {
                playing = false;
            } else {
                handler.postDelayed(this, 1000);
            }
            for (YouTubePlayerListener l : listeners()) {
                l.onCurrentSecond(second);
                if (ended) {
                    l.onStateChange(PlayerConstants.PlayerState.ENDED);
                }
            }
        }

        private float length() {
            return Integer.getInteger("youtube.video.length", 60);
        }
    }
}
