package com.nortarel.app.Library;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.nortarel.app.Interface.PlayerListener;
import com.nortarel.app.Model.Content;
import com.nortarel.app.R;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds the one video player of the app. The list screen sets the contents and the chosen index;
 * the player screen hands over its views, resolution, listener and start position, then plays.
 *
 * A content is played at a resolution by putting "_" and the resolution before the extension of
 * its file path, e.g. ".../movies/7.mp4" at "480p" plays ".../movies/7_480p.mp4".
 *
 * The resolution stays chosen for later videos. The last one that reached playback is kept too:
 * when another one fails, the listener is told so it can switch back.
 */
public class ExoPlayerVideoHandler {
    private static ExoPlayerVideoHandler instance;

    private SimpleExoPlayer player;
    private Context context;
    private GifImageView loadingImage;
    private PlayerView playerView;
    private PlayerListener playerListener;
    private List<Content> contentList;
    private int index;
    private String videoResolution;
    private String lastVideoResolution;
    private long playerPosition;
    // The URL the player was prepared with, null while there is no player.
    private String videoUrl;

    public static ExoPlayerVideoHandler getInstance() {
        if (instance == null) {
            instance = new ExoPlayerVideoHandler();
        }
        return instance;
    }

    private ExoPlayerVideoHandler() {
    }

    public void setContentList(List<Content> contentList) {
        this.contentList = contentList;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Takes the screen's loading image, player view and listener, the resolution to play and the
     * position in ms to start from.
     */
    public void initiateLoaderController(Context context, GifImageView loadingImage, PlayerView playerView, String videoResolution, PlayerListener playerListener, long playerPosition) {
        this.context = context;
        this.loadingImage = loadingImage;
        this.playerView = playerView;
        this.videoResolution = videoResolution;
        this.playerListener = playerListener;
        this.playerPosition = playerPosition;
    }

    /**
     * Plays the chosen content at the current resolution from the start position. A player that
     * was sent to the background with the same video just carries on where it stopped.
     */
    public void playVideo() {
        String filePath = contentList.get(index).getFilePath();
        int dotIndex = filePath.lastIndexOf('.');
        String url = filePath.substring(0, dotIndex) + "_" + videoResolution + filePath.substring(dotIndex);

        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(eventListener);
        }
        playerView.setPlayer(player);

        if (!url.equals(videoUrl)) {
            videoUrl = url;
            loadingImage.setVisibility(View.VISIBLE);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));
            player.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url)));
            player.prepare();
            player.seekTo(playerPosition);
        }
        player.setPlayWhenReady(true);
    }

    public void setPlayerPosition(long playerPosition) {
        this.playerPosition = playerPosition;
        player.seekTo(playerPosition);
    }

    public long getPlayerPosition() {
        return player.getCurrentPosition();
    }

    /**
     * The video's length in ms. Until the player has read it, there is no end yet, so
     * Long.MAX_VALUE is returned.
     */
    public long getMaxVideoPosition() {
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? Long.MAX_VALUE : duration;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public String getVideoResolution() {
        return videoResolution;
    }

    public String getLastVideoResolution() {
        return lastVideoResolution;
    }

    /**
     * Stops telling the screen about player events, e.g. while it is paused.
     */
    public void removeListener() {
        playerListener = null;
    }

    /**
     * Pauses playback, keeping the player and its position.
     */
    public void goToBackground() {
        player.setPlayWhenReady(false);
    }

    /**
     * Releases the player; the screen's views and listener are kept, so playVideo builds a new
     * one, e.g. to change resolution.
     */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            videoUrl = null;
        }
    }

    /**
     * Releases the player and lets go of the screen, which is being destroyed.
     */
    public void releaseVideoPlayer() {
        releasePlayer();
        context = null;
        loadingImage = null;
        playerView = null;
        playerListener = null;
    }

    private final Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case Player.STATE_BUFFERING:
                    loadingImage.setVisibility(View.VISIBLE);
                    break;
                case Player.STATE_READY:
                    loadingImage.setVisibility(View.GONE);
                    lastVideoResolution = videoResolution;
                    break;
                case Player.STATE_ENDED:
                    loadingImage.setVisibility(View.GONE);
                    if (playerListener != null) {
                        playerListener.nextVideo();
                    }
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            loadingImage.setVisibility(View.GONE);
            if (playerListener != null) {
                playerListener.listenPlayerEvent();
            }
        }
    };
}
