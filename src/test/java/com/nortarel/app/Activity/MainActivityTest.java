/*
 * Tests the login screen. A successful login stores the customer and token and moves to home with
 * a login flag. Field checks stop bad input before any request. Rejected, unreadable and failed
 * replies each show their own message. logInWith starts a fresh login screen for each attempt,
 * fills both fields and taps the login button. The WELCOME reply carries one customer with an auth
 * block whose expires_in is in seconds.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.nortarel.app.Model.User;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends TestSupport {
    private static final String WELCOME = "{\"code\":200,\"status\":\"success\",\"result\":[{\"custid\":\"1001\",\"fname\":\"Dana\","
            + "\"lname\":\"Demo\",\"phone\":\"447700900123\",\"email\":\"demo@nortarel.test\",\"sid\":\"1001\",\"dob\":\"15/04/1990\","
            + "\"gender\":\"Female\",\"message\":\"Welcome back, Dana!\",\"auth\":{\"access_token\":\"acc1\",\"expires_in\":3600,"
            + "\"token_type\":\"Bearer\",\"refresh_token\":\"ref1\"}}]}";

    private MainActivity logInWith(String email, String password) {
        MainActivity login = start(MainActivity.class);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void demoCustomerReachesHomeWithCustomerAndTokenStored() throws Exception {
        answer("login.php", WELCOME);
        MainActivity login = logInWith("demo@nortarel.test", "demo1234");
        // The welcome toast marks a handled reply, so the user, the token and the next activity
        // can be read after it.
        waitFor(() -> toast() != null);

        RecordedRequest sent = request("login.php");
        assertTrue(sent.getBody().readUtf8().contains("\"password\":\"demo1234\""));
        // The device platform travels in the query string while the password goes in the JSON
        // body.
        assertEquals("Android", sent.getRequestUrl().queryParameter("devicePlatform"));
        assertEquals("Welcome back, Dana!", toast());
        Intent home = nextActivity(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The login flag is true, which on home makes the after-login message appear.
        assertTrue(home.getBooleanExtra("login", false));
        assertTrue(login.isFinishing());
        User me = utility.getLoggedInUser();
        assertEquals("1001", me.getId());
        assertEquals("Dana", me.getFirstName());
        assertEquals("acc1", utility.getAccessToken().getAccessToken());
        assertEquals("ref1", utility.getAccessToken().getRefreshToken());
        // expires_in is stored as an absolute time in milliseconds, so 3600 s becomes now + 3 600
        // 000 ms. The lower bound allows ten seconds between storing and this check.
        long left = utility.getAccessToken().getExpiresIn() - System.currentTimeMillis();
        assertTrue(left > 3_590_000 && left <= 3_600_000);
    }

    @Test
    public void fieldRulesToastTheFirstFailingOneAndSendNothing() {
        logInWith("", "");
        assertEquals("Email Required", toast());
        logInWith("demo@nortarel", "demo1234");
        assertEquals("Invalid Email", toast());
        logInWith("demo@nortarel.test", "");
        assertEquals("Password Required", toast());
        // None of the three failed field checks reached the network.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void rejectedLoginShowsTheServersMessageAndStoresNobody() throws Exception {
        answer("login.php", "{\"code\":401,\"status\":\"error\",\"message\":\"Invalid email or password.\"}");
        MainActivity login = logInWith("demo@nortarel.test", "wrong");
        // The spinner closing means the 401 reply was handled and its message dialog is up.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Invalid email or password.", dialogMessage());
        assertNull(utility.getLoggedInUser().getId());
        assertNull(nextActivity(login));
    }

    @Test
    public void unreadableReplyAndHttpErrorGiveTheirToasts() throws Exception {
        // With no reply queued for login, the toast shows the HTTP status code.
        logInWith("demo@nortarel.test", "demo1234");
        waitFor(() -> "Error: 404".equals(toast()));
        // A body that is not JSON gives the generic invalid email or password toast and stores no
        // user.
        answer("login.php", "<html>busy</html>");
        logInWith("demo@nortarel.test", "demo1234");
        waitFor(() -> "Invalid Email or Password.".equals(toast()));
        assertNull(utility.getLoggedInUser().getId());
    }

    @Test
    public void monthLongTokenLifetimeIsStoredAsAMonthAhead() throws Exception {
        answer("login.php", WELCOME.replace("\"expires_in\":3600", "\"expires_in\":2592000"));
        logInWith("demo@nortarel.test", "demo1234");
        waitFor(() -> toast() != null);
        long left = utility.getAccessToken().getExpiresIn() - System.currentTimeMillis();
        // 2 592 000 s is 30 days, or 2 592 000 000 ms. That is above Integer.MAX_VALUE, so this
        // window is only reached when the conversion is done in long arithmetic.
        assertTrue(left > 2_591_990_000L && left <= 2_592_000_000L);
    }
}
