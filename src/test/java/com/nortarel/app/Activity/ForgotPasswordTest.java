/*
 * Exercises the password reset screen reached from the login screen's link. requestReset fills the
 * email box and taps the button. The tests then check the success dialog, the email checks that
 * block sending, and failure handling. That includes a code 318 reply, which logs the user out and
 * reopens login.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.ProgressDialog;
import android.widget.EditText;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ForgotPasswordTest extends TestSupport {

    private void requestReset(ForgotPassword forgot, String email) {
        ((EditText) forgot.findViewById(R.id.et_email)).setText(email);
        forgot.findViewById(R.id.btn_pwd).performClick();
    }

    @Test
    public void knownEmailShowsTheServersMessageInADialog() throws Exception {
        answer("forgotPassword.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"message\":\"Password reset instructions have been sent to demo@nortarel.test.\"}}");
        MainActivity login = start(MainActivity.class);
        login.findViewById(R.id.tv_pwd).performClick();
        // The login screen stays open beneath the reset screen instead of finishing.
        assertFalse(login.isFinishing());
        ForgotPassword forgot = start(ForgotPassword.class, nextActivity(login));
        requestReset(forgot, "demo@nortarel.test");
        // Waiting until the spinner is no longer the latest dialog means the reply has been
        // handled.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertEquals("Password reset instructions have been sent to demo@nortarel.test.", dialogMessage());
        RecordedRequest sent = request("forgotPassword.php");
        // The reset goes out as a PUT, with the email in the query string rather than the body.
        assertEquals("PUT", sent.getMethod());
        assertEquals("demo@nortarel.test", sent.getRequestUrl().queryParameter("email"));
    }

    @Test
    public void emailRulesToastTheFirstFailingOneAndSendNothing() {
        ForgotPassword forgot = start(ForgotPassword.class);
        requestReset(forgot, "");
        // Emptiness is checked before format, so a blank field gets this toast and not Invalid
        // Email.
        assertEquals("Email Required", toast());
        requestReset(forgot, "demo@");
        assertEquals("Invalid Email", toast());
        assertNull(request("forgotPassword.php"));
    }

    @Test
    public void failedRequestToastsAndACode318LogsOut() throws Exception {
        logIn();
        ForgotPassword forgot = start(ForgotPassword.class);
        requestReset(forgot, "demo@nortarel.test");
        // No reply is queued for this first attempt, so the request fails and the generic failure
        // toast appears. custId 1 is taken from the logged-in user.
        waitFor(() -> "Password Request Unsuccess".equals(toast()));
        assertEquals("1", request("forgotPassword.php").getRequestUrl().queryParameter("custId"));

        answer("forgotPassword.php", "{\"code\":318,\"status\":\"error\",\"message\":\"Your session has expired, please log in again.\"}");
        requestReset(forgot, "demo@nortarel.test");
        // A 318 code clears the stored user id before the login screen is opened.
        waitFor(() -> utility.getLoggedInUser().getId() == null);
        assertEquals(MainActivity.class.getName(), nextActivity(forgot).getComponent().getClassName());
    }
}
