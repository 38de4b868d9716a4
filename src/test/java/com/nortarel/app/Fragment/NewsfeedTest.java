/*
 * Tests the newsfeed tab of HomeActivity against served getNewsfeed.php pages. page(first, count)
 * builds a page of posts numbered first to first+count-1. feed() logs in, serves an empty push
 * list and the given pages, starts HomeActivity and waits for the list adapter. The tests cover
 * showing and liking a post, opening its comments, loading more on scroll and replacing on pull,
 * checking a report before it is sent, and showing the server's error messages in a dialog. They
 * also cover a broadcast-driven reload after the activity was paused and resumed.
 */
package com.nortarel.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.Activity.NewsfeedActivity;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class NewsfeedTest extends TestSupport {
    /**
     * The images point away from the test server, so loading them adds nothing to the requests
     * counted and checked there.
     */
    private static final String IMAGE = "http://127.0.0.1:9/post.png";
    private HomeActivity home;

    /** A getNewsfeed.php page as the server gives it: posts with ids first..first+count-1. */
    private static String page(int first, int count) {
        StringBuilder posts = new StringBuilder();
        for (int id = first; id < first + count; id++) {
            posts.append(id == first ? "" : ",").append("{\"newsfeedId\":\"").append(id).append("\",\"newsfeedTitle\":\"Post ").append(id)
                    .append("\",\"newsfeedPostedByName\":\"Mira Holt\",\"newsfeedPostedByImage\":\"").append(IMAGE)
                    .append("\",\"newsfeedImageUrl\":\"").append(IMAGE).append("\",\"totalLikes\":\"10\",\"totalComments\":\"2\",\"LikeByThisUser\":0}");
        }
        return "{\"code\":200,\"status\":\"success\",\"result\":[" + posts + "]}";
    }

    private ListView feed(String... pages) throws Exception {
        logIn();
        // HomeActivity also asks getPushNotification.php for the inbox, so that endpoint is given
        // an empty array.
        answer("getPushNotification.php", "[]");
        answer("getNewsfeed.php", pages);
        home = start(HomeActivity.class);
        ListView list = home.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog when it is one of the app's message dialogs. */
    private static String message() {
        // Returns null when no dialog has been shown or when the latest one has no tv_message
        // view.
        View view = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    @Test
    public void theFeedShowsItsPostsAndALikeAndTheCommentsFollow() throws Exception {
        ListView list = feed(page(1, 20));
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Post 3", text(row, R.id.tv_title));
        // The counts come from totalLikes "10" and totalComments "2", which every served post
        // carries.
        assertEquals("10 likes     2 comments", text(row, R.id.tv_like_comment));

        answer("addNewsfeedLike.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Liked.\",\"result\":{\"totalLikes\":\"11\"}}");
        row.findViewById(R.id.ll_like).performClick();
        // A new row is taken from the adapter after the like, so the check sees the updated data,
        // including totalLikes 11 from the reply.
        waitFor(() -> text(list.getAdapter().getView(2, null, list), R.id.tv_like).equals("Liked"));
        assertEquals("11 likes     2 comments", text(list.getAdapter().getView(2, null, list), R.id.tv_like_comment));
        JSONObject sent = new JSONObject(request("addNewsfeedLike.php").getBody().readUtf8());
        // Post 3 sits at adapter position 2, because page(1, 20) numbers posts from 1.
        assertEquals("3", sent.getString("newsfeedId"));

        row.findViewById(R.id.ll_comment).performClick();
        Intent comments = nextActivity(home);
        assertEquals(NewsfeedActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("3", comments.getStringExtra("newsfeedId"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnceAndPullingRefreshesWithoutDuplicates() throws Exception {
        // The pages are served in turn: 20 posts, then 3 posts (ids 21 to 23), then the first 20
        // again for the refresh.
        ListView list = feed(page(1, 20), page(21, 3), page(1, 20));
        // Selecting the last of the first 20 rows reaches the end of the list, which is expected
        // to ask for page 2.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 23);
        assertEquals("2", request("getNewsfeed.php").getRequestUrl().queryParameter("page"));
        list.setSelection(22); // a short last page: nothing further is asked for
        waitFor(() -> list.getLastVisiblePosition() == 22);
        // Two fetches in all, page 1 and page 2, so reaching the end did not repeat the page 2
        // request either.
        assertEquals(2, count("getNewsfeed.php"));

        SwipeRefreshLayout pull = home.findViewById(R.id.pullToRefresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The refresh listener is read by reflection from SwipeRefreshLayout's private mListener
        // field.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh(); // what a pull-down calls
        // A refresh replaces the 23 rows with the 20 of page 1 instead of appending them, so row 0
        // is post 1 again.
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals("1", request("getNewsfeed.php").getRequestUrl().queryParameter("page"));
        assertEquals(1, ((JSONObject) list.getAdapter().getItem(0)).getInt("newsfeedId"));
    }

    @Test
    public void aReportNeedsAComplaintAndTheServersAnswersAreShown() throws Exception {
        ListView list = feed(page(1, 20));
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ll_report).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_comment).performClick();
        assertEquals("Write your complaint", toast());
        // An empty complaint is rejected with a toast before any request is made.
        assertNull(request("addNewsfeedReport.php"));

        answer("addNewsfeedReport.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Thank you. The post has been reported.\"}");
        row.findViewById(R.id.ll_report).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_comment)).setText(" Spam \"link\" ");
        // The expected body below shows the complaint arriving trimmed, with its double quotes
        // turned into single quotes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_comment).performClick();
        // Waiting for the request first means the body check below reads what was actually sent.
        waitForRequest("addNewsfeedReport.php");
        waitFor(() -> "Thank you. The post has been reported.".equals(message()));
        assertEquals("Spam 'link'", new JSONObject(request("addNewsfeedReport.php").getBody().readUtf8()).getString("comment"));

        answer("addNewsfeedLike.php", "{\"code\":409,\"status\":\"error\",\"message\":\"You already like this post.\",\"result\":{\"totalLikes\":\"11\"}}");
        row.findViewById(R.id.ll_like).performClick();
        waitFor(() -> "You already like this post.".equals(message()));
        // After the 409 reply the row still shows 10 likes, even though that reply carries
        // totalLikes 11.
        assertEquals("10 likes     2 comments", text(list.getAdapter().getView(0, null, list), R.id.tv_like_comment));
    }

    @Test
    public void anUpdateAfterTheFeedWasLeftAndResumedTwiceReloadsPageOneOnce() throws Exception {
        logIn();
        answer("getPushNotification.php", "[]");
        answer("getNewsfeed.php", page(1, 20));
        // A controller is used here so the same activity can be paused and resumed.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        Object first = list.getAdapter();
        // The broadcast comes after two pause-and-resume rounds and must still cause only one
        // reload.
        controller.pause().resume().pause().resume(); // the user switched apps twice
        controller.get().sendBroadcast(new Intent("update.newsfeed"));
        waitFor(() -> list.getAdapter() != first);
        // The sleep and the looper idle give any extra reload time to run, so a duplicate fetch
        // would show up as a count of 3.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("getNewsfeed.php"));
        // The reload replaces the rows rather than adding to them, leaving 20.
        assertEquals(20, list.getAdapter().getCount());
    }
}
