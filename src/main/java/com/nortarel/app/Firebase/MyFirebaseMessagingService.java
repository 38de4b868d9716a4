/*
 * Receives Firebase Cloud Messaging messages and turns each data payload into a notification,
 * through NotificationUtils, that opens SplashActivity. The constructor creates the Utility and
 * NotificationUtils instances shared by the methods. A private helper can also wake the screen
 * before showing a notification that carries an image URL.
 */
package com.nortarel.app.Firebase;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nortarel.app.Activity.SplashActivity;
import com.nortarel.app.Library.Utility;
import com.nortarel.app.Notification.NotificationUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";
    Utility utility;
    int FIREBASE_NOTIFICATION=89765567;
    NotificationUtils notificationUtils;
    public MyFirebaseMessagingService() {
        utility = new Utility(this);
        notificationUtils = new NotificationUtils(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The "name" and "desc" entries become the notification title and text. A missing key
        // passes null on to setNotification.
        Map<String, String> data = remoteMessage.getData();
        Intent resultIntent = new Intent(this, SplashActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With the fixed request code 1 and FLAG_UPDATE_CURRENT, each message reuses the same
        // PendingIntent. FLAG_IMMUTABLE states its mutability, which Android 12 and later require.
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationUtils.setNotification(data.get("name"), data.get("desc"), pIntent);
    }

    /**
     * When the screen is off, it takes a screen wake lock and a CPU wake lock, each released
     * automatically after 10000 ms. It then shows the notification with an intent that starts a
     * fresh task. Errors are logged.
     */
    private void showNotificationMessageWithBigImage(int id,Context context, String title, String message, Intent intent, String imageUrl) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            // PowerManager.isInteractive exists from API 20, and older versions fall back to the
            // deprecated isScreenOn.
            boolean isScreenOn = Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn();
            if (!isScreenOn) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
                wl.acquire(10000);
                PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
                wl_cpu.acquire(10000);
            }
            NotificationUtils notificationUtils = new NotificationUtils(context);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationUtils.showNotificationMessage(id,title, message, intent, imageUrl);
        }
        catch (Exception ex)
        {
            utility.logger(ex.toString());
        }
    }

}
