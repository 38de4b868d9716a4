/*
 * Plays a movie from start to finish. A custom dispatcher serves the movie list and the clip
 * files, and the test taps the movie tile and builds Playlist from the intent that the tap
 * started. It then drives the shared player handler with the simulated clock, checking the default
 * quality, the position saved on pause, a quality switch during playback, resuming at the saved
 * position, and the fallback when a quality's file cannot be served. The handler is a singleton,
 * so its resolution is reset before each test and its player released after.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;

import com.nortarel.app.Library.ExoPlayerVideoHandler;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The server answers getMovies with movie 7 and serves stubs/files/movies/sample-<quality>.mp4 as movies/7_<quality>.mp4, but no 240p. */
public class PlaylistTest extends TestSupport {
    /**
     * The handler is the same instance the activity uses, so state left by one test carries into
     * the next unless it is reset.
     */
    private final ExoPlayerVideoHandler handler = ExoPlayerVideoHandler.getInstance();
    private MovieListActivity movies;

    @Before
    public void serveMovie() throws Exception {
        // Clears any resolution chosen by an earlier test so that playback starts at the default
        // quality.
        handler.setVideoResolution(null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Adds the request to the shared requests list so that later request checks can
                // find it.
                requests.add(request);
                if (request.getPath().startsWith("/getMovies.php"))
                    return new MockResponse().setBody("{\"code\":200,\"status\":\"success\",\"result\":[{\"id\":\"7\",\"name\":\"Slow Roads\","
                            + "\"images\":\"" + server.url("/poster.png") + "\",\"filesize\":\"15.9 KB\",\"view\":\"990\",\"released\":\"2024\",\"duration\":\"00:01\","
                            + "\"type\":\"movie\",\"filePath\":\"" + server.url("/files/movies/7.mp4") + "\"}]}");
                // A path such as /files/movies/7_720p.mp4 is served from sample-720p.mp4. The 240p
                // path, and any path that does not match, gets the name with an empty quality, and
                // if that file cannot be read the catch answers 404.
                Matcher clip = Pattern.compile("/files/movies/7_(\\d+p)\\.mp4").matcher(request.getPath());
                File file = new File("stubs/files/movies/sample-" + (clip.matches() && !clip.group(1).equals("240p") ? clip.group(1) : "") + ".mp4");
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        logIn();
        movies = start(MovieListActivity.class);
        // A single tile means the getMovies reply has been shown.
        waitFor(() -> ((GridView) movies.findViewById(R.id.gv_movies)).getChildCount() == 1);
    }

    @After
    public void releasePlayer() {
        handler.releaseVideoPlayer();
    }

    private ActivityController<Playlist> tapTile() {
        ((GridView) movies.findViewById(R.id.gv_movies)).getChildAt(0).findViewById(R.id.rl_content).performClick();
        // When a position is already saved for movie 7, the tap asks whether to resume and Yes is
        // chosen; on the first run there is none, so no dialog appears.
        if (utility.getVideoPosition("7") > 0) ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // Robolectric does not launch the started activity by itself, so Playlist is built from
        // that intent here.
        return Robolectric.buildActivity(Playlist.class, nextActivity(movies)).setup();
    }

    /** Lets the simulated clock run, 100 ms at a time, until the condition holds (at most 5 s). */
    private void play(BooleanSupplier until) throws Exception {
        // Fifty rounds of 100 ms of simulated time give the 5 s limit, and the 20 ms real sleep
        // lets the player's own threads make progress between rounds.
        for (int i = 0; i < 50 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", until.getAsBoolean());
    }

    private String selected(Playlist playlist) {
        return (String) ((Spinner) playlist.findViewById(R.id.quality_spinner)).getSelectedItem();
    }

    @Test
    public void playsAtTheDefaultQualitySavesSwitchesAndResumesThePosition() throws Exception {
        ActivityController<Playlist> controller = tapTile();
        Playlist playlist = controller.get();
        // A position past 200 ms shows that playback started, and the 480p request shows that 480p
        // is the default.
        play(() -> handler.getPlayerPosition() > 200);
        assertNotNull(request("files/movies/7_480p.mp4"));
        assertEquals("480p", selected(playlist));

        playlist.findViewById(R.id.exo_pause).performClick();
        // Pausing stores the position for movie 7, and the stored value must equal the player's
        // current position.
        play(() -> utility.getVideoPosition("7") > 0);
        long paused = handler.getPlayerPosition();
        assertEquals(paused, utility.getVideoPosition("7"));

        ((Spinner) playlist.findViewById(R.id.quality_spinner)).setSelection(3);
        // Spinner index 3 selects 720p, as the request awaited here shows.
        waitForRequest("files/movies/7_720p.mp4");
        // After the switch, playback continues from the paused position, within a 50 ms tolerance.
        assertEquals(paused + 1, handler.getPlayerPosition(), 50);

        // After a full teardown, reopening must restore both the saved position and the saved 720p
        // choice.
        controller.pause().stop().destroy();
        controller = tapTile();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, handler.getPlayerPosition(), 50);
        assertEquals("720p", selected(controller.get()));
        // Playing on must bring the saved position back to 0 within the 5 s limit.
        play(() -> utility.getVideoPosition("7") == 0);
    }

    @Test
    public void aQualityThatFailsFallsBackToTheLastThatPlayed() throws Exception {
        Playlist playlist = tapTile().get();
        play(() -> handler.getPlayerPosition() > 100);
        ((Spinner) playlist.findViewById(R.id.quality_spinner)).setSelection(0);
        // Index 0 picks 240p, whose file the server refuses. The handler and the spinner must both
        // return to 480p, the last quality that played, after the 240p file was requested.
        play(() -> "480p".equals(handler.getVideoResolution()) && "480p".equals(selected(playlist)));
        assertNotNull(request("files/movies/7_240p.mp4"));
    }
}
