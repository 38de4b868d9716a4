/*
 * Exercises the Inbox tab of HomeActivity against served getPushNotification.php replies. inbox()
 * logs in, serves the given replies, starts HomeActivity and waits until the inbox ListView has an
 * adapter. row() then inflates a fresh row straight from that adapter, so the checks do not depend
 * on what the ListView has laid out. The tests read titles, texts, dates and the unseen marker.
 * They then mark one notification seen and delete another, checking the query parameters sent and
 * the tab badge.
 */
package com.nortarel.app.Fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;

public class InboxTest extends TestSupport {
    /**
     * Two notifications, newest first: id 3 is unseen (seenStatus "0") and id 2 is seen
     * (seenStatus "1"). Row 0 should therefore show the unseen marker and row 1 should hide it.
     */
    private static final String INBOX = "[{\"id\":\"3\",\"name\":\"New issue\",\"desc\":\"Body & Balance has a new issue.\","
            + "\"date\":\"2026-12-15 08:18\",\"seenStatus\":\"0\"},{\"id\":\"2\",\"name\":\"Welcome\","
            + "\"desc\":\"Thanks for joining Nortarel, Dana!\",\"date\":\"2026-10-18 08:18\",\"seenStatus\":\"1\"}]";
    private HomeActivity home;

    private ListView inbox(String... replies) throws Exception {
        logIn();
        answer("getPushNotification.php", replies);
        home = start(HomeActivity.class); // the Inbox tab is created beside the first one
        ListView list = home.findViewById(R.id.lv_inbox);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theInboxListsTheCustomersNotificationsUnseenMarked() throws Exception {
        ListView list = inbox(INBOX);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("New issue", text(row(list, 0), R.id.tv_title));
        assertEquals("Thanks for joining Nortarel, Dana!", text(row(list, 1), R.id.tv_message));
        assertEquals("2026-10-18 08:18", text(row(list, 1), R.id.tv_date));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.v_unseen).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.v_unseen).getVisibility());
        // The list request carries the logged-in customer's id as custId, here "1".
        assertEquals("1", request("getPushNotification.php").getRequestUrl().queryParameter("custId"));
    }

    @Test
    public void readingOneClearsItsMarkAndTheBadgeAndDeletingOneRemovesIt() throws Exception {
        // The list is fetched more than once in this test. The last reply swaps the only "0" in
        // INBOX, id 3's seenStatus, for "1", which matches the state after the read.
        ListView list = inbox(INBOX, INBOX, INBOX.replace("\"0\"", "\"1\""));
        // The badge sits on the third tab's custom view and must be visible at first, because one
        // notification starts out unseen.
        View badge = ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).getCustomView().findViewById(R.id.badgeCotainer);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        answer("seenPushNotification.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Marked as read.\"}");
        answer("deletePushNotification.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Notification deleted.\"}");

        row(list, 0).findViewById(R.id.ll_inbox).performClick();
        waitFor(() -> badge.getVisibility() == View.GONE);
        assertEquals("3", request("seenPushNotification.php").getRequestUrl().queryParameter("notificaitonId"));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.v_unseen).getVisibility());

        row(list, 1).findViewById(R.id.iv_delete).performClick();
        // Deleting row 1 (id 2) leaves one row, and the row left at position 0 is still the "New
        // issue" notification.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("2", request("deletePushNotification.php").getRequestUrl().queryParameter("notificaitonId"));
        assertEquals("Notification deleted.", toast());
        assertEquals("New issue", text(row(list, 0), R.id.tv_title));
    }
}
