/*
 * Drives the token screen through its button: a non-empty token toasts "Token Verified" and
 * finishes the activity, while an empty field toasts "Token Required" and leaves the screen open.
 */
package com.nortarel.app.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.nortarel.app.R;
import com.nortarel.app.TestSupport;

import org.junit.Test;

public class VerifyPasswordTest extends TestSupport {

    @Test
    public void aTokenClosesTheScreenWithTokenVerified() {
        VerifyPassword verify = start(VerifyPassword.class);
        ((EditText) verify.findViewById(R.id.et_token)).setText("a1b2c3");
        verify.findViewById(R.id.btn_pwd).performClick();
        assertEquals("Token Verified", toast());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void anEmptyTokenIsRequiredAndKeepsTheScreen() {
        VerifyPassword verify = start(VerifyPassword.class);
        // No text is set, so the click sees the field's initial empty content.
        verify.findViewById(R.id.btn_pwd).performClick();
        assertEquals("Token Required", toast());
        assertFalse(verify.isFinishing());
    }
}
