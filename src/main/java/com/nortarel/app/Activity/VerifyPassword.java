/*
 * Shows a token field and a verify button. A non-empty token shows "Token Verified" and closes the
 * screen, while an empty one shows the validation message. The token is not sent anywhere or
 * compared with anything in this code.
 */
package com.nortarel.app.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VerifyPassword extends AppCompatActivity {
    TextView etToken;
    Button verifyBtn;
    Utility utility = new Utility(this);
    ImageView backBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_pwd);

        // The field is typed as TextView but cast to EditText; getText() on TextView is enough for
        // the read below.
        etToken = (EditText) findViewById(R.id.et_token);
        verifyBtn = findViewById(R.id.btn_pwd);
        backBtn = findViewById(R.id.backBtn);

        utility.setFonts(new View[]{etToken, verifyBtn});

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> userInput = new HashMap<>();
                userInput.put("token", etToken.getText().toString());

                List<String> invalid = isValid(userInput);
                if (invalid.size() == 0) {
                    utility.showToast("Token Verified");
                    finish();
                } else {
                    utility.showToast(invalid.get(0));
                }
            }
        });
    }

    /**
     * The only rule is that the token has non-zero length, so spaces alone pass.
     */
    private List<String> isValid(HashMap<String, String> userInput) {
        List<String> error = new ArrayList<>();
        if (userInput.get("token").length() == 0) {
            error.add("Token Required");
        }
        return error;
    }
}
