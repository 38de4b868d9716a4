/*
 * Feeds two data-only push messages to the messaging service and reads back what the
 * NotificationManager shadow holds. Each posted notification must carry the message's "name" as
 * its title and its "desc" as its text. Sending its content intent must start SplashActivity. The
 * results are gathered in a map keyed by title, so the final comparison does not depend on the
 * order in which the shadow returns the notifications.
 */
package com.nortarel.app.Firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.nortarel.app.Activity.SplashActivity;
import com.nortarel.app.TestSupport;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyFirebaseMessagingServiceTest extends TestSupport {

    /**
     * Builds a message with only the two data fields the service reads; no check looks at the
     * builder's destination string.
     */
    private RemoteMessage message(String name, String desc) {
        return new RemoteMessage.Builder("nortarel@gcm.googleapis.com").addData("name", name).addData("desc", desc).build();
    }

    @Test
    public void eachPushMessagePostsItsNameAndTextAndEachTapOpensTheLauncher() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message("New issue", "Issue 12 is out"));
        Thread.sleep(2); // notification ids are the post time in ms
        service.onMessageReceived(message("Sale", "Half price today"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> shown = new HashMap<>();
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            shown.put(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                    posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            posted.contentIntent.send(); // throws CanceledException once a newer message cancels it
            // Each getNextStartedActivity call takes one started intent, so each send is matched
            // against its own launch.
            assertEquals(SplashActivity.class.getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(Map.of("New issue", "Issue 12 is out", "Sale", "Half price today"), shown);
    }
}
