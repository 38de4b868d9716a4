/*
 * Tests the movie grid. Tiles are built from getMovies replies, and tapping one opens the Playlist
 * player with the video id. A saved playback position brings up a resume prompt first. The search
 * box must hold text before a query replaces the grid. open() logs in, queues two replies, and
 * waits for both tiles. movies derives each field from the id, so id 12 gives a size of 12.9 KB
 * and a duration of 01:12.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MovieListActivityTest extends TestSupport {

    private String movies(String... ids) {
        StringBuilder result = new StringBuilder();
        for (String id : ids) {
            result.append(result.length() > 0 ? "," : "").append("{\"id\":\"").append(id).append("\",\"name\":\"Movie ").append(id)
                    .append("\",\"images\":\"").append(server.url("/poster.png")).append("\",\"filesize\":\"").append(id)
                    .append(".9 KB\",\"view\":\"10\",\"released\":\"2024\",\"duration\":\"01:").append(id).append("\",\"type\":\"movie\",")
                    .append("\"filePath\":\"").append(server.url("/files/movies/" + id + ".mp4")).append("\"}");
        }
        return "{\"code\":200,\"status\":\"success\",\"result\":[" + result + "]}";
    }

    private String text(GridView grid, int tile, int id) {
        return ((TextView) grid.getChildAt(tile).findViewById(id)).getText().toString();
    }

    private MovieListActivity open() throws Exception {
        logIn();
        // The first reply serves the initial load with two movies; the second serves a later
        // request with only movie 12.
        answer("getMovies.php", movies("11", "12"), movies("12"));
        MovieListActivity activity = start(MovieListActivity.class);
        waitFor(() -> ((GridView) activity.findViewById(R.id.gv_movies)).getChildCount() == 2);
        return activity;
    }

    @Test
    public void gridShowsSizeAndDurationAndATileOpensThePlayer() throws Exception {
        MovieListActivity activity = open();
        GridView grid = activity.findViewById(R.id.gv_movies);
        // Tile 1 holds movie 12, so its size and duration come from that id.
        assertEquals("12.9 KB", text(grid, 1, R.id.tv_size));
        assertEquals("01:12", text(grid, 1, R.id.tv_duration));
        grid.getChildAt(1).findViewById(R.id.rl_content).performClick();
        Intent player = nextActivity(activity);
        assertEquals(Playlist.class.getName(), player.getComponent().getClassName());
        assertEquals("12", player.getStringExtra("videoId"));
    }

    @Test
    public void aSavedPositionAsksFirstAndStartOverClearsIt() throws Exception {
        MovieListActivity activity = open();
        // A saved position of 4000 for movie 11 makes a tap on its tile ask before opening the
        // player.
        utility.setVideoPosition("11", 4000);
        ((GridView) activity.findViewById(R.id.gv_movies)).getChildAt(0).findViewById(R.id.rl_content).performClick();
        assertEquals("Continue watching from where you stopped?", dialogMessage());
        // No player starts until the question is answered.
        assertNull(nextActivity(activity));
        // The no button starts over: it resets the saved position to 0 and still opens the player
        // for movie 11.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_no).performClick();
        assertEquals(0, utility.getVideoPosition("11"));
        assertEquals("11", nextActivity(activity).getStringExtra("videoId"));
    }

    @Test
    public void searchNeedsTextAndAQueryReplacesTheGrid() throws Exception {
        MovieListActivity activity = open();
        GridView grid = activity.findViewById(R.id.gv_movies);
        // The first tap opens the search box, and the second, with the box empty, only toasts.
        activity.findViewById(R.id.iv_search).performClick();
        activity.findViewById(R.id.iv_search).performClick();
        assertEquals("Write Something", toast());
        // The searchName read here is empty, the value sent when no search text was given.
        assertEquals("", request("getMovies.php").getRequestUrl().queryParameter("searchName"));

        // With text entered, the next tap sends the query; the trailing space is trimmed before
        // sending.
        activity.findViewById(R.id.iv_search).performClick();
        ((TextView) activity.findViewById(R.id.et_search)).setText("night ");
        activity.findViewById(R.id.iv_search).performClick();
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("night", request("getMovies.php").getRequestUrl().queryParameter("searchName"));
        // The grid now holds only movie 12 from the second queued reply.
        assertEquals("12.9 KB", text(grid, 0, R.id.tv_size));
    }
}
