/*
 * Drives the newsfeed post screen through Robolectric against canned server replies. It opens the
 * screen for post 24 and checks the comment list built from the getNewsfeedById.php reply. It then
 * posts a comment, or scrolls for the next page, and checks both what the list shows and what each
 * request carried.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.json.JSONObject;
import org.junit.Test;

public class NewsfeedActivityTest extends TestSupport {

    /** A getNewsfeedById.php reply: the given comments, newest first, as the server sends them. */
    private static String comments(String... texts) {
        // Each text becomes one comment object, with a comma before every one but the first. Two
        // texts give two objects in the array, and no texts give an empty array. Texts are
        // inserted unescaped, so they must hold no quote or backslash.
        StringBuilder list = new StringBuilder();
        for (String text : texts) {
            // Every comment shares the same id, author and date, so tests tell the rows apart only
            // by their text.
            list.append(list.length() == 0 ? "" : ",").append("{\"commentId\":\"1\",\"comment\":\"").append(text)
                    .append("\",\"commentedByName\":\"Mira Holt\",\"commentedByImage\":\"\",\"commentDate\":\"2026-12-16 12:18\"}");
        }
        return "{\"code\":200,\"status\":\"success\",\"result\":{\"newsfeedId\":\"24\"},\"comments\":[" + list + "]}";
    }

    private NewsfeedActivity open() {
        return start(NewsfeedActivity.class, new Intent(app, NewsfeedActivity.class).putExtra("newsfeedId", "24"));
    }

    /**
     * Builds the row view straight from the adapter rather than from the laid-out ListView, so any
     * row can be checked even when it is off screen.
     */
    private static String shown(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void aPostsCommentsAreListedAndAPostedOneAppears() throws Exception {
        logIn();
        // Two replies are given: the first fills the opening list with two comments, and the
        // second, which has the posted comment first, is what the reload after posting receives.
        answer("getNewsfeedById.php", comments("Loved the photos.", "Saving this one."), comments("Great issue!", "Loved the photos.", "Saving this one."));
        answer("addNewsfeedComment.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Your comment has been posted.\"}");
        NewsfeedActivity activity = open();
        ListView list = activity.findViewById(R.id.listview);
        // The list has no adapter until the first reply has been handled, so this waits for the
        // initial load.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Loved the photos.", shown(list, 0, R.id.tv_comment));
        assertEquals("Mira Holt", shown(list, 1, R.id.tv_name));
        assertEquals("24", new JSONObject(request("getNewsfeedById.php").getBody().readUtf8()).getString("newsfeedId"));

        EditText box = activity.findViewById(R.id.et_comment);
        // The surrounding spaces check that the comment is trimmed before it is sent, as the
        // assertion on the sent body shows.
        box.setText("  Great issue! ");
        activity.findViewById(R.id.iv_sent).performClick();
        // The box is emptied right after the tap, before the server answers.
        assertEquals("", box.getText().toString());
        // A count of 3 can only come from the second getNewsfeedById reply, so this proves the
        // list reloaded after the post; the dialog shows the server's message text.
        waitFor(() -> list.getAdapter().getCount() == 3 && "Your comment has been posted.".equals(dialogMessage()));
        assertEquals("Great issue!", shown(list, 0, R.id.tv_comment));
        JSONObject sent = new JSONObject(request("addNewsfeedComment.php").getBody().readUtf8());
        // The post body carries the session token, the post id taken from the intent extra, and
        // the trimmed comment.
        assertEquals("tok", sent.getString("token"));
        assertEquals("24", sent.getString("newsfeedId"));
        assertEquals("Great issue!", sent.getString("comment"));
    }

    @Test
    public void anEmptyCommentIsRefusedAndScrollingLoadsTheNextPage() throws Exception {
        logIn();
        // Twenty comments make a full first page, and the second reply holds a single further
        // comment for page 2.
        String[] twenty = new String[20];
        for (int i = 0; i < 20; i++) twenty[i] = "Comment " + (i + 1);
        answer("getNewsfeedById.php", comments(twenty), comments("Comment 21"));
        NewsfeedActivity activity = open();
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);

        ((EditText) activity.findViewById(R.id.et_comment)).setText("   ");
        // Text made only of spaces is refused on the device: a toast appears and no
        // addNewsfeedComment request is ever recorded.
        activity.findViewById(R.id.iv_sent).performClick();
        assertEquals("Please write comment", toast());
        assertNull(request("addNewsfeedComment.php"));

        // Selecting row 19, the last of the twenty, scrolls to the end of the list, which loads
        // the next page; its row is appended at index 20.
        list.setSelection(19);
        waitFor(() -> list.getAdapter().getCount() == 21);
        assertEquals("2", request("getNewsfeedById.php").getRequestUrl().queryParameter("page"));
        assertEquals("Comment 21", shown(list, 20, R.id.tv_comment));
    }
}
