/*
 * Exercises the settings screen after login: device listing and removal, the profile, phone and
 * password forms, the profile picture upload, account deletion, token refresh and the progress
 * spinner on network failure. The settings helper queues two device lists, so the first load shows
 * two devices and a reload after a change shows one. Each form is a dialog reached as
 * ShadowDialog's latest dialog, so tap and type act on whichever dialog opened last and tests keep
 * a reference when another dialog will open on top. Server answers end in a message dialog read
 * through message, or in a toast, after which tests check the recorded request and the stored
 * user.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortarel.app.Model.Authentication;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends TestSupport {
    /**
     * The first argument fills the id and, reused through %1$s, the deviceId with a d prefix; the
     * second fills the model. Arguments "1" and a model give id 1 and deviceId d1.
     */
    private static final String DEVICE = "{\"id\":\"%s\",\"deviceId\":\"d%1$s\",\"deviceModel\":\"%s\",\"deviceLocation\":\"UK\",\"devicePlatform\":\"Android\"}";
    /**
     * Profile update reply whose four arguments are first name, phone, dob and gender; tests read
     * these back from the stored user afterwards.
     */
    private static final String UPDATED = "{\"code\":200,\"status\":\"success\",\"message\":\"Your profile has been updated.\",\"result\":{\"custid\":\"1\",\"fname\":\"%s\",\"lname\":\"Reader\",\"phone\":\"%s\",\"email\":\"demo@nortarel.test\",\"sid\":\"1\",\"url\":\"\",\"dob\":\"%s\",\"gender\":\"%s\",\"profileImg\":\"\"}}";

    /**
     * Logs in, queues the two-device list then the one-device list, and returns once the label
     * reads Total = 2, so each test starts from a loaded list.
     */
    private SettingsActivity settings() throws Exception {
        logIn();
        answer("deviceTaggedInfo.php", "{\"code\":200,\"status\":\"success\",\"result\":[" + String.format(DEVICE, "1", "Pixel 4a") + "," + String.format(DEVICE, "2", "Galaxy S9") + "]}",
                "{\"code\":200,\"status\":\"success\",\"result\":[" + String.format(DEVICE, "2", "Galaxy S9") + "]}");
        SettingsActivity settings = start(SettingsActivity.class);
        waitFor(() -> text(settings, R.id.tv_device_count).equals("Total = 2"));
        return settings;
    }

    private static String text(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /**
     * These helpers always act on the latest dialog, so after another dialog opens they reach the
     * new one.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(int id) {
        dialog().findViewById(id).performClick();
    }

    private static void type(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    /**
     * Returns an empty string when the latest dialog has no tv_message, so waitFor on equals keeps
     * polling while a form or picker is on top.
     */
    private String message() {
        return dialog().findViewById(R.id.tv_message) != null ? dialogMessage() : "";
    }

    /**
     * Month is zero-based, so (1985, 2, 5) is 05/03/1985. Afterwards the picker is the latest
     * dialog, which is why callers hold the form in a variable.
     */
    private void pickDate(int year, int month, int day) {
        tap(R.id.tv_dob_btn);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsListDevicesUpdateTheProfileAndLogOut() throws Exception {
        // The reply carries the new name and gender, which the stored user must hold afterwards.
        answer("updateCustomerDetails.php", String.format(UPDATED, "Dara", "601234567890", "05/03/1985", "Male"));
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tv_update_profile).performClick();
        Dialog form = dialog();
        type(R.id.et_fname, "Dara");
        pickDate(1985, 2, 5);
        ((RadioButton) form.findViewById(R.id.rb_male)).setChecked(true);
        form.findViewById(R.id.btn_update).performClick();
        waitFor(() -> message().equals("Your profile has been updated."));
        // clone reads a copy of the recorded body, so later reads of the same request still find
        // it full.
        String sent = request("updateCustomerDetails.php").getBody().clone().readUtf8();
        // Slashes in the date go escaped as \/ in the sent JSON, and the male button goes as sex
        // 1.
        assertTrue(sent.contains("\"fname\":\"Dara\"") && sent.contains("05\\/03\\/1985") && sent.contains("\"sex\":1"));
        assertEquals("Dara", utility.getLoggedInUser().getFirstName());
        assertEquals("Male", utility.getLoggedInUser().getGender());
        // Logging out clears the stored user id and leads to the login screen.
        settings.findViewById(R.id.btn_logout).performClick();
        assertNull(utility.getLoggedInUser().getId());
        assertEquals(MainActivity.class.getName(), nextActivity(settings).getComponent().getClassName());
    }

    @Test
    public void profileRulesNameTheMissingNameAndRefuseAMinor() throws Exception {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tv_update_profile).performClick();
        type(R.id.et_fname, "");
        tap(R.id.btn_update);
        assertEquals("First Name Required", toast());
        assertTrue(dialog().isShowing()); // the form stays, with what was typed
        // A fresh form is opened for the age check; month 5 makes the date 1 June 2015, which is
        // refused before any request.
        settings.findViewById(R.id.tv_update_profile).performClick();
        Dialog form = dialog();
        pickDate(2015, 5, 1);
        form.findViewById(R.id.btn_update).performClick();
        assertEquals("You're not Adult", toast());
        assertNull(request("updateCustomerDetails.php"));
    }

    @Test
    public void phoneOfTheWrongLengthIsRefusedAndARightOneIsVerifiedBySms() throws Exception {
        answer("changeSendSMS.php", "{\"code\":201,\"status\":\"success\",\"message\":\"A 6-digit verification code has been sent to your phone.\"}");
        answer("changeVerifySMS.php", "{\"code\":201,\"status\":\"success\",\"message\":\"Phone number verified.\"}");
        answer("updateCustomerDetails.php", String.format(UPDATED, "Dana", "601122334455", "15/04/1990", "Female"));
        SettingsActivity settings = settings();
        // Five and thirteen digits are both refused locally and the form stays open; neither
        // reaches changeSendSMS.php.
        for (String wrong : new String[]{"12345", "1234567890123"}) {
            settings.findViewById(R.id.tv_update_phone).performClick();
            type(R.id.et_contact, wrong);
            tap(R.id.btn_update);
            assertEquals("Invalid Contact", toast());
            assertTrue(dialog().isShowing());
        }
        assertNull(request("changeSendSMS.php"));
        settings.findViewById(R.id.tv_update_phone).performClick();
        // The phone form shows the user's country code 60, which is put in front of the typed
        // digits to give 601122334455.
        assertEquals("60", ((TextView) dialog().findViewById(R.id.tv_code)).getText().toString());
        type(R.id.et_contact, "1122334455");
        tap(R.id.btn_update);
        // The code dialog replacing the form shows the send succeeded.
        waitFor(() -> dialog().findViewById(R.id.et_code) != null);
        assertTrue(request("changeSendSMS.php").getBody().clone().readUtf8().contains("\"phone\":\"601122334455\""));
        type(R.id.et_code, "123456");
        tap(R.id.tv_yes);
        // After the code is verified the profile-updated message appears, and the stored phone
        // comes from the UPDATED reply.
        waitFor(() -> message().equals("Your profile has been updated."));
        assertTrue(request("changeVerifySMS.php").getBody().clone().readUtf8().contains("\"code\":\"123456\""));
        assertEquals("601122334455", utility.getLoggedInUser().getPhone());
    }

    @Test
    public void passwordRulesComeFirstThenTheServerAnswers() throws Exception {
        String refused = "Your old password is incorrect.";
        answer("updatePassword.php", "{\"code\":400,\"status\":\"error\",\"message\":\"" + refused + "\",\"result\":{\"message\":\"" + refused + "\"}}");
        SettingsActivity settings = settings();
        // Each row is old, new, confirm and the expected toast, and each breaks one rule; none of
        // them sends a request and the form stays open.
        String[][] tries = {{"", "newpass1", "newpass1", "Old Password Required"}, {"demo1234", "abc", "abc", "Password length must 6-12"},
                {"demo1234", "newpass1", "newpass2", "Password Unmatched"}};
        for (String[] t : tries) {
            settings.findViewById(R.id.tv_change_password).performClick();
            type(R.id.et_old_pwd, t[0]);
            type(R.id.et_new_password, t[1]);
            type(R.id.et_confirm_password, t[2]);
            tap(R.id.btn_update);
            assertEquals(t[3], toast());
            assertTrue(dialog().isShowing());
        }
        assertNull(request("updatePassword.php"));
        settings.findViewById(R.id.tv_change_password).performClick();
        type(R.id.et_old_pwd, "wrongold");
        type(R.id.et_new_password, "newpass1");
        type(R.id.et_confirm_password, "newpass1");
        tap(R.id.btn_update);
        waitFor(() -> message().equals(refused));
        // The new password goes as the newpass query parameter, and the refusal text of the 400
        // reply is shown as the message.
        assertEquals("newpass1", request("updatePassword.php").getRequestUrl().queryParameter("newpass"));
    }

    @Test
    public void removingADeviceReloadsTheList() throws Exception {
        answer("deviceTagRemove.php", "{\"code\":200,\"status\":\"success\",\"message\":\"The device has been removed.\"}");
        SettingsActivity settings = settings();
        RecyclerView devices = settings.findViewById(R.id.rv_device);
        // Rows follow reply order, so child 1 is the second device; removing child 0 sends its id
        // 1 as itemId and reloads into the queued one-device list.
        assertEquals("Galaxy S9", ((TextView) devices.getChildAt(1).findViewById(R.id.tv_model)).getText().toString());
        devices.getChildAt(0).findViewById(R.id.iv_remove).performClick();
        waitFor(() -> text(settings, R.id.tv_device_count).equals("Total = 1"));
        assertEquals("1", request("deviceTagRemove.php").getRequestUrl().queryParameter("itemId"));
        assertEquals("The device has been removed.", message());
    }

    @Test
    public void aGalleryPictureIsCroppedAndUploaded() throws Exception {
        // The upload reply names a URL on the mock server, which the stored user's profile image
        // must equal afterwards.
        String uploaded = server.url("/files/uploads/1-5001.jpg").toString();
        answer("uploadProfileImage.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Profile picture updated.\",\"profileImg\":\"" + uploaded + "\"}");
        SettingsActivity settings = settings();
        File picked = new File(app.getCacheDir(), "picked.png");
        // Writes a 60 by 40 PNG into the cache directory for the gallery result to point at.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.findViewById(R.id.tv_profile).performClick();
        tap(R.id.choose_photo);
        // Gallery and crop are both started for a result; the test feeds each result back by hand,
        // first the picked file's URI, then whatever CropActivity set after its crop button.
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent toCrop = shadowOf(settings).getNextStartedActivityForResult().intent;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
        crop.findViewById(R.id.btn_crop).performClick();
        shadowOf(settings).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor(() -> uploaded.equals(utility.getLoggedInUser().getProfileImg()));
        // The multipart body must name the part profileimg.
        assertTrue(request("uploadProfileImage.php").getBody().clone().readUtf8().contains("name=\"profileimg\""));
    }

    @Test
    public void deletingTheAccountTakesBothDialogsAndTheRightPassword() throws Exception {
        // Two replies, a wrong-password refusal then success. Each round goes through the confirm
        // dialog and then the password dialog; the wait looks for that round's password in the
        // recorded body, and the first round also waits for the refusal message before the loop
        // opens the dialogs again.
        answer("deleteAccount.php", "{\"code\":400,\"status\":\"error\",\"message\":\"Wrong password, the account was not deleted.\"}",
                "{\"code\":200,\"status\":\"success\",\"message\":\"Your account has been deleted.\"}");
        SettingsActivity settings = settings();
        for (String password : new String[]{"nope", "demo1234"}) {
            settings.findViewById(R.id.tv_delete_account).performClick();
            assertEquals("Are you sure want to delete account?", message());
            tap(R.id.tv_yes);
            type(R.id.et_password, password);
            tap(R.id.btn_delete);
            waitFor(() -> request("deleteAccount.php") != null && request("deleteAccount.php").getBody().clone().readUtf8().contains(password));
            if (password.equals("nope")) waitFor(() -> message().startsWith("Wrong password"));
        }
        // Success clears the stored user and leads to the login screen.
        waitFor(() -> utility.getLoggedInUser().getId() == null);
        assertEquals(MainActivity.class.getName(), nextActivity(settings).getComponent().getClassName());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheDevicesLoad() throws Exception {
        // With the stored token set to expire at once, loading devices is expected to call
        // refreshToken.php first with a refresh_token header of ref, and to store tok2.
        answer("refreshToken.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"access_token\":\"tok2\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"refresh_token\":\"ref\"}}");
        logIn();
        // The token is read, expired and written back through utility, so the expiry is stored and
        // not only set on the local object.
        Authentication expired = utility.getAccessToken();
        expired.setExpiresIn(0);
        utility.setAccessToken(expired);
        answer("deviceTaggedInfo.php", "{\"code\":200,\"status\":\"success\",\"result\":[" + String.format(DEVICE, "1", "Pixel 4a") + "]}");
        SettingsActivity settings = start(SettingsActivity.class);
        waitFor(() -> text(settings, R.id.tv_device_count).equals("Total = 1"));
        assertEquals("ref", request("refreshToken.php").getHeader("refresh_token"));
        assertEquals("tok2", utility.getAccessToken().getAccessToken());
    }

    /** The endpoint's calls fail on the network (the connection drops). */
    private void dropCallsTo(String endpoint) {
        // Keeps the current dispatcher, so replies queued through it still serve every other
        // endpoint.
        Dispatcher replies = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Matches by path prefix after the leading slash, so query strings do not affect
                // it; a match gets a reply that drops the connection after reading the request.
                return request.getPath().startsWith("/" + endpoint)
                        ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) : replies.dispatch(request);
            }
        });
    }

    /**
     * True while any shown ProgressDialog is still up; the failure tests expect false once the
     * error appears.
     */
    private static boolean spinning() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void aNetworkFailureSendingThePhoneSmsTakesTheSpinnerDown() throws Exception {
        // The send call drops, so the failure appears as a dialog message and the spinner must be
        // gone.
        dropCallsTo("changeSendSMS.php");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tv_update_phone).performClick();
        type(R.id.et_contact, "1122334455");
        tap(R.id.btn_update);
        waitFor(() -> message().equals("SMS Verification Failed"));
        assertFalse(spinning());
    }

    @Test
    public void aNetworkFailureVerifyingThePhoneCodeTakesTheSpinnerDown() throws Exception {
        answer("changeSendSMS.php", "{\"code\":201,\"status\":\"success\",\"message\":\"A 6-digit verification code has been sent to your phone.\"}");
        dropCallsTo("changeVerifySMS.php");
        SettingsActivity settings = settings();
        settings.findViewById(R.id.tv_update_phone).performClick();
        type(R.id.et_contact, "1122334455");
        tap(R.id.btn_update);
        waitFor(() -> dialog().findViewById(R.id.et_code) != null);
        type(R.id.et_code, "123456");
        tap(R.id.tv_yes);
        // Here the failure, after the code was submitted, is a toast rather than a dialog message.
        waitFor(() -> "SMS Verification Failed".equals(toast()));
        assertFalse(spinning());
    }
}
