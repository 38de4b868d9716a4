/*
 * Plays the video at the "url" extra full screen in a VideoView, starting playback as soon as the
 * screen is created.
 */
package com.nortarel.app.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

public class VideoActivity extends AppCompatActivity {
    VideoView videoView;
    String url;
    Utility utility = new Utility(this);
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // utility.setFullScreen() is called before setContentView.
        utility.setFullScreen();
        setContentView(R.layout.activity_video_player);

        url = getIntent().getExtras().getString("url");

        videoView = findViewById(R.id.vv_player);
        // A null url throws here.
        Uri uri = Uri.parse(url);
        videoView.setVideoURI(uri);
        videoView.start();
    }
}
