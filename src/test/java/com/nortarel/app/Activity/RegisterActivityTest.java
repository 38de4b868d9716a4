/*
 * Drives the registration screen under Robolectric against canned server replies, covering the
 * full sign-up flow, the order of field validation, the country picker and the age rule. Each test
 * queues replies per endpoint with answer, starts the activity, fills views through the helpers
 * below, then waits for a toast or dialog message before reading the recorded requests. The SMS
 * flow runs in order: the register button calls sendSMS.php, whose success opens the code dialog,
 * and submitting a code calls verifySMS.php; registration.php is only seen after a successful
 * verify. Every dialog helper works on ShadowDialog.getLatestDialog, so the order in which dialogs
 * open decides which one a helper touches.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nortarel.app.Model.Country;
import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegisterActivityTest extends TestSupport {
    /**
     * Text the code dialog shows once sendSMS.php succeeds; tests wait for it to know the dialog
     * is up before typing a code into it.
     */
    private static final String PROMPT = "Please input your 6-Digit verification code send to your mobile";
    /**
     * A success reply for sendSMS.php, used alone in the full flow and as the second queued reply
     * in the refusal test.
     */
    private static final String SENT = "{\"code\":201,\"status\":\"success\",\"message\":\"A 6-digit verification code has been sent to your phone.\"}";

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as EditText.
     */
    private String text(RegisterActivity reg, int id) {
        return ((TextView) reg.findViewById(id)).getText().toString();
    }

    private void type(RegisterActivity reg, int id, String value) {
        ((EditText) reg.findViewById(id)).setText(value);
    }

    /**
     * Gives every field a value that passes its rule and ticks the legal-age box, returning the
     * same activity so it can wrap start(...). The contact has 10 digits; with the default code 61
     * in front it becomes the 12-digit phone 614123456789 seen in the requests. The birth date is
     * left as it is.
     */
    private RegisterActivity filled(RegisterActivity reg) {
        type(reg, R.id.et_fname, "Ada");
        type(reg, R.id.et_lname, "Lovelace");
        type(reg, R.id.et_email, "ada@lovelace.test");
        type(reg, R.id.et_contact, "4123456789");
        type(reg, R.id.et_pwd, "secret12");
        type(reg, R.id.et_rpwd, "secret12");
        ((CheckBox) reg.findViewById(R.id.cb_adult)).setChecked(true);
        return reg;
    }

    /**
     * Month is zero-based as in Calendar, so (1990, 2, 5) means 5 March, shown as 05/03/1990.
     * Idling the main looper runs whatever the confirm click queued before the caller reads the
     * label.
     */
    private void pickBirthDate(RegisterActivity reg, int year, int month, int day) {
        reg.findViewById(R.id.tv_dob_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the latest dialog when it is a shown dialog of the app's layouts, else null. */
    private String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog, or one without tv_message such as the date picker, yields
        // null, so a waitFor polling on this keeps waiting instead of matching an old message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Assumes the latest dialog is the code dialog, so it must only be called after waiting for
     * PROMPT.
     */
    private void submitCode(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        dialog.findViewById(R.id.tv_yes).performClick();
    }

    @Test
    public void newCustomerRegistersThroughTheSmsCode() throws Exception {
        // Replies in flow order: guest token, SMS sent, phone verified, registration accepted;
        // guest1 is later expected as the token header of registration.php.
        answer("authGuest.php", "{\"code\":200,\"status\":\"success\",\"result\":{\"access_token\":\"guest1\",\"expires_in\":3600,\"token_type\":\"Bearer\"}}");
        answer("sendSMS.php", SENT);
        answer("verifySMS.php", "{\"code\":201,\"status\":\"success\",\"message\":\"Phone number verified.\"}");
        answer("registration.php", "{\"code\":200,\"status\":\"success\",\"message\":\"Registration successful, you can log in now.\","
                + "\"result\":{\"custid\":\"5001\",\"email\":\"ada@lovelace.test\"}}");
        MainActivity login = start(MainActivity.class);
        // The sign-up link finishes the login screen and starts the registration screen, whose
        // intent nextActivity hands to start.
        login.findViewById(R.id.tv_signup).performClick();
        assertTrue(login.isFinishing());
        RegisterActivity reg = filled(start(RegisterActivity.class, nextActivity(login)));
        // The guest token fetch has to have happened, since registration.php must carry guest1 as
        // its token header.
        waitForRequest("authGuest.php");
        ((RadioButton) reg.findViewById(R.id.rb_female)).setChecked(true);
        // Month 2 is March, so the label reads day/month/year 05/03/1990.
        pickBirthDate(reg, 1990, 2, 5);
        assertEquals("05/03/1990", text(reg, R.id.tv_dob_btn));

        reg.findViewById(R.id.btn_register).performClick();
        waitFor(() -> PROMPT.equals(shownMessage()));
        // The phone sent is the country code 61 followed by the typed 4123456789.
        assertEquals("614123456789", new JSONObject(request("sendSMS.php").getBody().readUtf8()).getString("phone"));
        submitCode("123456");
        // The Success toast ends the chain, after which the verify and registration requests have
        // been recorded and can be read.
        waitFor(() -> "Success".equals(toast()));

        assertEquals("123456", new JSONObject(request("verifySMS.php").getBody().readUtf8()).getString("code"));
        assertEquals("guest1", request("registration.php").getHeader("token"));
        JSONObject sent = new JSONObject(request("registration.php").getBody().readUtf8());
        // sex goes as 2 for the female button and dob keeps the dd/MM/yyyy label format.
        assertEquals("614123456789 ada@lovelace.test secret12 05/03/1990 2",
                String.join(" ", sent.getString("phone"), sent.getString("email"), sent.getString("pass"), sent.getString("dob"), sent.getString("sex")));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void legalAgeBoxThenEachFieldRuleToastsTheFirstFailingOne() {
        RegisterActivity reg = start(RegisterActivity.class);
        // With nothing filled in, the legal-age box is checked before any field rule.
        reg.findViewById(R.id.btn_register).performClick();
        assertEquals("Please ensure you are of legal age to sign up", toast());
        ((CheckBox) reg.findViewById(R.id.cb_adult)).setChecked(true);
        // Each pass clicks register, expects the toast of the first rule still failing, then fixes
        // only that field, so the three arrays pair field, new value and expected message by
        // index. Some values stay wrong on purpose: ada@x passes the empty check but later fails
        // Invalid Email, abc and abd pass the empty checks but fail the 6-12 length, and secret13
        // fixes the length but fails the match. An empty contact already gives Invalid Contact
        // rather than a Required message.
        int[] fields = {R.id.et_fname, R.id.et_lname, R.id.et_email, R.id.et_contact, R.id.et_pwd, R.id.et_rpwd, R.id.et_email,
                R.id.et_pwd, R.id.et_rpwd, R.id.et_rpwd};
        String[] values = {"Ada", "Lovelace", "ada@x", "4123456789", "abc", "abd", "ada@lovelace.test", "secret12", "secret13", "secret12"};
        String[] messages = {"First Name Required", "Last Name Required", "Email Required", "Invalid Contact", "Password Required",
                "Re-Password Required", "Invalid Email", "Password length must 6-12", "Re-Password length must 6-12", "Password Unmatched"};
        for (int i = 0; i < fields.length; i++) {
            reg.findViewById(R.id.btn_register).performClick();
            assertEquals(messages[i], toast());
            type(reg, fields[i], values[i]);
        }
        // Ten years back, on 1 January, passes every field rule but fails the adult check, so no
        // SMS request is made.
        pickBirthDate(reg, Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
        reg.findViewById(R.id.btn_register).performClick();
        assertEquals("You're not Adult", toast());
        assertNull(request("sendSMS.php"));
    }

    @Test
    public void countryListComesFromTheAssetAndSaveChangesCodeAndLabel() throws Exception {
        RegisterActivity reg = start(RegisterActivity.class);
        // Before any choice the country is Australia with code 61.
        assertEquals("AU - Australia", text(reg, R.id.tv_country));
        assertEquals("61", text(reg, R.id.tv_code));
        reg.findViewById(R.id.tv_change).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_country);
        // The list holds one row per entry of the country asset's JSON array.
        assertEquals(new JSONArray(utility.loadJSONFromAsset("country")).length(), list.getAdapter().getCount());
        // Finds the GB row by scanning, so the test does not depend on the asset's order.
        int uk = 0;
        while (!((Country) list.getAdapter().getItem(uk)).getCountryCode().equals("GB")) uk++;

        // Tapping a row only changes the dialog's own label; the screen keeps code 61 until save
        // is pressed.
        list.getAdapter().getView(uk, null, list).findViewById(R.id.ll_country).performClick();
        assertEquals("United Kingdom", ((TextView) dialog.findViewById(R.id.tv_country)).getText().toString());
        assertEquals("61", text(reg, R.id.tv_code));
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("GB - United Kingdom", text(reg, R.id.tv_country));
        assertEquals("44", text(reg, R.id.tv_code));

        // Reopening shows the saved country marked selected and the first entry unmarked, so the
        // choice carries over into a new dialog.
        reg.findViewById(R.id.tv_change).performClick();
        ListView reopened = ShadowDialog.getLatestDialog().findViewById(R.id.lv_country);
        assertTrue(((Country) reopened.getAdapter().getItem(uk)).isSelected());
        assertFalse(((Country) reopened.getAdapter().getItem(0)).isSelected());
    }

    @Test
    public void codeDialogChecksTheLengthAndServerRefusalsShowTheirMessage() throws Exception {
        // Two queued replies: the first register click is expected to get the 409 refusal shown as
        // a dialog message, the second the SENT success.
        answer("sendSMS.php", "{\"code\":409,\"status\":\"error\",\"message\":\"An account with this email already exists.\"}", SENT);
        answer("verifySMS.php", "{\"code\":400,\"status\":\"error\",\"message\":\"Invalid verification code.\"}");
        RegisterActivity reg = filled(start(RegisterActivity.class));
        reg.findViewById(R.id.btn_register).performClick();
        waitFor(() -> "An account with this email already exists.".equals(shownMessage()));
        reg.findViewById(R.id.btn_register).performClick();
        waitFor(() -> PROMPT.equals(shownMessage()));
        // An empty code and a five-digit code are turned down with toasts and no verifySMS.php
        // call; only the six-digit code reaches the server.
        submitCode("");
        assertEquals("Code Required", toast());
        submitCode("12345");
        assertEquals("Invalid Code", toast());
        assertNull(request("verifySMS.php"));
        submitCode("000000");
        // The server's refusal is shown as a dialog message, registration.php is never called and
        // the screen stays open.
        waitFor(() -> "Invalid verification code.".equals(shownMessage()));
        assertNull(request("registration.php"));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void adulthoodStartsOnTheEighteenthBirthday() {
        // Exactly 18 years ago today counts as adult and one day later does not, so the eighteenth
        // birthday itself qualifies. Calendar.MONTH is zero-based and passed as is, like the month
        // given to the date picker.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -18);
        assertTrue(utility.isAdult(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH)));
        born.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(utility.isAdult(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH)));
    }
}
