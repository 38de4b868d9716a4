/*
 * Drives the home screen's profile tab against the mock server. It checks that the stored
 * customer's details are shown, that three tiles open their screens, and that the support dialog
 * checks its fields and posts them. The helpers open the tab with the queue of started screens
 * emptied, fill in and submit the support dialog, and read the latest message dialog without
 * failing while another dialog is on top. Replies are set with answer before the screen opens, and
 * requests are checked afterwards by endpoint.
 */
package com.nortarel.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;


import com.nortarel.app.Activity.HomeActivity;
import com.nortarel.app.Activity.InfoActivity;
import com.nortarel.app.Activity.OrderListActivity;
import com.nortarel.app.Activity.SettingsActivity;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends TestSupport {

    /** Home with its Profile tab showing, for the stored customer. */
    private HomeActivity profileTab() throws Exception {
        HomeActivity home = home(3);
        waitFor(() -> home.findViewById(R.id.rl_support) != null);
        while (nextActivity(home) != null) ;
        return home;
    }

    private void sendSupport(HomeActivity home, String name, String email, String comment) {
        home.findViewById(R.id.rl_support).performClick();
        // The support form opens as a dialog, so its fields are looked up in the latest dialog
        // rather than in the activity.
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.et_name)).setText(name);
        ((TextView) form.findViewById(R.id.et_email)).setText(email);
        ((TextView) form.findViewById(R.id.et_telephone)).setText("601234567890");
        ((TextView) form.findViewById(R.id.et_comment)).setText(comment);
        form.findViewById(R.id.btn_submit).performClick();
    }

    /** The message of the latest dialog, once it is one of the app's message dialogs. */
    private String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives an empty string while the latest dialog is still the form, or when there is none,
        // so a waitFor on startsWith keeps polling instead of failing on null.
        return dialog != null && dialog.findViewById(R.id.tv_message) != null ? dialogMessage() : "";
    }

    @Test
    public void profileShowsTheCustomerOpensItsTilesAndSendsTheSupportForm() throws Exception {
        answer("contactUs.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Thank you, Dana. Your message has been received (ticket #5001).\"}");
        HomeActivity home = profileTab();
        // The expected texts are the values logIn stores, paired with these views by index.
        int[] fields = {R.id.tv_name, R.id.tv_email, R.id.tv_phone, R.id.tv_dob, R.id.tv_gender};
        String[] shown = {"Dana Reader", "demo@nortarel.test", "601234567890", "15/04/1990", "Female"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(shown[i], ((TextView) home.findViewById(fields[i])).getText().toString());
        }
        int[] tiles = {R.id.rl_setting, R.id.rl_order, R.id.rl_contact};
        Class<?>[] screens = {SettingsActivity.class, OrderListActivity.class, InfoActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            // nextActivity takes started intents in order, so each click must have started the
            // screen at the same index.
            assertEquals(screens[i].getName(), nextActivity(home).getComponent().getClassName());
        }
        sendSupport(home, "Dana", "dana@example.test", "Where is my issue?");
        // The reply arrives off the main thread, so the test polls until the success dialog shows
        // the server's message.
        waitFor(() -> message().startsWith("Thank you"));
        RecordedRequest sent = request("contactUs.php");
        // Email and comment travel as query parameters of the request URL.
        assertEquals("dana@example.test", sent.getRequestUrl().queryParameter("email"));
        assertEquals("Where is my issue?", sent.getRequestUrl().queryParameter("comment"));
    }

    @Test
    public void supportFormNamesTheFirstMissingFieldAndSendsNothing() throws Exception {
        HomeActivity home = profileTab();
        // Each call fills one more field, so the toast names the first field still empty: name,
        // then email, then comment.
        sendSupport(home, "", "", "");
        assertEquals("Name Required", toast());
        sendSupport(home, "Dana", "", "");
        assertEquals("Email Required", toast());
        sendSupport(home, "Dana", "dana@example.test", "");
        assertEquals("Comment Required", toast());
        assertNull(request("contactUs.php"));
    }

    @Test
    public void aRefreshReplyWithoutAResultTellsTheTokenExpiredAndSendsNothing() throws Exception {
        HomeActivity home = profileTab();
        // With the token expired, submitting calls refreshToken.php first. A success reply that
        // lacks "result" ends in "Token Expired", and the form is never posted.
        expireToken();
        answer("refreshToken.php", "{\"code\":200,\"status\":\"success\"}");
        sendSupport(home, "Dana", "dana@example.test", "Where is my issue?");
        waitFor(() -> "Token Expired".equals(toast()));
        assertNull(request("contactUs.php"));
    }
}
