/*
 * Starts VideoActivity with a "url" extra that points at the test server, then uses Robolectric's
 * ShadowVideoView to check that the player was given exactly that URI and was told to start.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class VideoActivityTest extends TestSupport {

    @Test
    public void playsTheAddressOfItsUrlExtra() {
        String url = server.url("/files/movies/sample-480p.mp4").toString();
        VideoActivity activity = start(VideoActivity.class, new Intent(app, VideoActivity.class).putExtra("url", url));
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vv_player));
        assertEquals(url, video.getVideoURIString());
        // START is the state the shadow records once start() has been called on the view, so
        // playback begins without any user action.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
