/*
 * Starts the app from SplashActivity under Robolectric and moves to each screen the current one
 * starts, logging in first when the "login" system property is set. Once no further screen is
 * started, it waits three seconds, prints the visible texts of the last screen and draws its
 * window into target/screen.png. follow and settle run the main looper in real time, so network
 * replies can reach the screens.
 */
package com.nortarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortarel.app.Activity.SplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the launcher under Robolectric, follows the screens it opens, and
 * prints the visible texts of the one it reaches and saves it as target/screen.png. With -Dlogin=email:password
 * it logs in on the login screen first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // Without the property the value is empty and no login is tried. The value is split at the
        // first colon, so "x:y:z" gives email "x" and password "y:z".
        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            ((TextView) activity.findViewById(R.id.et_email)).setText(login.substring(0, login.indexOf(':')));
            ((TextView) activity.findViewById(R.id.et_pwd)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.btn_login).performClick();
            activity = follow(activity);
        }
        // Gives the screen three seconds of main-looper work, so late replies can land before the
        // capture.
        settle(3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // createBitmap throws if the decor view has no width or height yet.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /** Lets replies arrive, then opens each screen that the current one starts, until none is started. */
    private Activity follow(Activity activity) throws Exception {
        // The loop ends only after 100 rounds of 50 ms, about five seconds, with no new screen.
        // Each newly started screen resets the count.
        for (int wait = 0; wait < 100; wait++) {
            settle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The new screen is built with the started intent, so its extras and data reach
                // it. asSubclass fails if the named class is not an Activity. Only the newest
                // screen is checked for further starts.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                wait = 0;
            }
        }
        return activity;
    }

    private void settle(long millis) throws Exception {
        // Runs the main looper every 10 ms until the time is up. A time of zero or less runs
        // nothing.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void printTexts(View view) {
        // A view that is hidden or off screen is skipped together with all of its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so form placeholders appear in the output.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
