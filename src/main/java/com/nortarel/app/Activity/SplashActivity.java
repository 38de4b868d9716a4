package com.nortarel.app.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nortarel.app.Library.Utility;
import com.nortarel.app.Model.User;

/**
 * The launcher, also opened by push notifications. It shows nothing: a stored user goes straight
 * to HomeActivity, anyone else to the login screen, and this screen leaves the back stack.
 */
public class SplashActivity extends AppCompatActivity {
    Utility utility = new Utility(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging out stores an empty User, so a user counts as stored only with an id.
        User user = utility.getLoggedInUser();
        Intent intent;
        if (user.getId() != null && user.getId().length() > 0) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
