/*
 * Plays a video through the shared ExoPlayerVideoHandler singleton and resumes it from a position
 * stored per videoId. Each onResume reads the saved position, sets up the handler with this
 * screen's views, the current or default resolution and this activity as listener, starts
 * playback, starts a once-a-second loop that saves the position, and selects the matching quality
 * in the spinner. onPause removes the listener, sends the player to the background and stops the
 * loop, and onDestroy releases the player. Choosing another quality restarts playback at that
 * resolution close to where it was.
 */
package com.nortarel.app.Activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.nortarel.app.Adapter.SpinnerAdapter;
import com.nortarel.app.Interface.PlayerListener;
import com.nortarel.app.Library.ExoPlayerVideoHandler;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import pl.droidsonroids.gif.GifImageView;

public class Playlist extends AppCompatActivity implements PlayerListener {

    SimpleExoPlayer player;

    PlayerView playerView;
    ImageView backBtn;
    Dialog dialog;
    Spinner spinner;
    SpinnerAdapter spinnerAdapter;
    ListView listView;

    ImageView dropdown;

    ImageButton fullScreen;
    TextView tvTitle, nextTrackTitle, nextTrackBrief, nextTrack, suggestionTrack, noData;
    ImageView nextTrackImage;
    Utility utility = new Utility(this);
    DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    GifImageView loadingImage, loadingImageList;
    boolean isExoPlayerFullscreen = false;
    /**
     * The first selection event, which the spinner fires on its own after setup, is skipped so it
     * does not restart playback.
     */
    boolean isFirstTime = true;
    LinearLayout qualityLayout;

    String videoId = "";
    long videoPosition = 0;
    /**
     * Filled from quality_array before a selection is handled and indexed by spinner position in
     * onItemSelected.
     */
    String[] val;

    Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms, so a single post starts a loop that runs until onPause removes
     * it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            logPlayerTime();
            handler.postDelayed(runnable, 1000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        utility.setFullScreen();
        utility.preventScreenShot();
        setContentView(R.layout.video_player);

        // Assumes the starting intent carries extras with a "videoId" string.
        videoId = getIntent().getExtras().getString("videoId");

        playerView = findViewById(R.id.video_player);
        backBtn = findViewById(R.id.backBtn);
        tvTitle = findViewById(R.id.tv_title);
        loadingImage = findViewById(R.id.loadingImage);
        loadingImageList = findViewById(R.id.loadingImageList);
        fullScreen = findViewById(R.id.exo_fullscreen);
        spinner = findViewById(R.id.quality_spinner);
        dropdown = findViewById(R.id.dropdown);
        qualityLayout = findViewById(R.id.quality_layout);
        nextTrackImage = findViewById(R.id.nextTrackImage);
        nextTrackTitle = findViewById(R.id.nextTrackTitle);
        nextTrackBrief = findViewById(R.id.nextTrackBrief);
        suggestionTrack = findViewById(R.id.suggestionTrack);
        noData = findViewById(R.id.noData);
        nextTrack = findViewById(R.id.nextTrack);
        listView = findViewById(R.id.listview);

        utility.setFonts(new View[]{tvTitle, nextTrackTitle, nextTrackBrief, nextTrack, suggestionTrack, noData});

        fullScreen.setVisibility(View.GONE);

        tvTitle.setText(utility.getLoggedInUser().getId());

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        spinnerAdapter = new SpinnerAdapter(this);
        spinner.setAdapter(spinnerAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!isFirstTime) {
                    loadingImage.setVisibility(View.VISIBLE);
                    // The position is read before the release so playback can resume there, then
                    // seeks one unit past it on the new resolution.
                    long lastPosition = ExoPlayerVideoHandler.getInstance().getPlayerPosition();
                    ExoPlayerVideoHandler.getInstance().releasePlayer();
                    ExoPlayerVideoHandler.getInstance().setVideoResolution(val[position]);
                    ExoPlayerVideoHandler.getInstance().playVideo();
                    ExoPlayerVideoHandler.getInstance().setPlayerPosition(lastPosition + 1);
                } else {
                    isFirstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        qualityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });
    }

    /**
     * Selects the quality_array entry equal to the handler's current resolution; when none
     * matches, including a null resolution, position 0 is selected.
     */
    private void setSpinnerValue() {
        String videoQuality = ExoPlayerVideoHandler.getInstance().getVideoResolution();
        val = getResources().getStringArray(R.array.quality_array);
        int position = 0;
        for (int i = 0; i < val.length; i++) {
            if (val[i].equals(videoQuality)) {
                position = i;
                break;
            }
        }
        spinner.setSelection(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        utility.logger("Start");
    }

    @Override
    public void onResume() {
        super.onResume();
        utility.logger("Resume");

        // Read on every resume so that returning to the screen continues from the last position
        // saved by the loop.
        videoPosition = utility.getVideoPosition(videoId);

        initiatePlayer();
    }

    private void initiatePlayer() {
        // Falls back to the default_resolution string when the handler has no resolution yet.
        ExoPlayerVideoHandler.getInstance().initiateLoaderController(this, loadingImage, playerView, ExoPlayerVideoHandler.getInstance().getVideoResolution() != null ? ExoPlayerVideoHandler.getInstance().getVideoResolution() : getString(R.string.default_resolution), this, videoPosition);
        ExoPlayerVideoHandler.getInstance().playVideo();

        // Posted once per resume; onPause removes it, so resuming again does not run two loops.
        handler.postDelayed(runnable, 1000);
        setSpinnerValue();
    }

    @Override
    public void onPause() {
        super.onPause();
        utility.logger("Paused");
        // The listener is detached before backgrounding so events no longer reach this paused
        // activity.
        ExoPlayerVideoHandler.getInstance().removeListener();
        ExoPlayerVideoHandler.getInstance().goToBackground();
        handler.removeCallbacks(runnable);
    }

    /**
     * Saves the current position for this videoId, or 0 once it has reached the maximum: with a
     * maximum of 120000 and a position of 120000 it stores 0, so the next open starts from the
     * beginning.
     */
    private void logPlayerTime() {
        long maxPosition = ExoPlayerVideoHandler.getInstance().getMaxVideoPosition();
        long position = ExoPlayerVideoHandler.getInstance().getPlayerPosition();

        utility.logger(String.valueOf(position));

        if (maxPosition <= position) {
            utility.setVideoPosition(videoId, 0);
        } else {
            utility.setVideoPosition(videoId, ExoPlayerVideoHandler.getInstance().getPlayerPosition());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        utility.logger("Destroyed");
        ExoPlayerVideoHandler.getInstance().releaseVideoPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void nextVideo() {

    }

    /**
     * Same lookup as setSpinnerValue but on the last resolution the handler reports, so the
     * spinner follows resolution changes made by the player.
     */
    @Override
    public void listenPlayerEvent() {
        String videoQuality = ExoPlayerVideoHandler.getInstance().getLastVideoResolution();
        val = getResources().getStringArray(R.array.quality_array);
        int position = 0;
        for (int i = 0; i < val.length; i++) {
            if (val[i].equals(videoQuality)) {
                position = i;
                break;
            }
        }
        spinner.setSelection(position);
    }
}
