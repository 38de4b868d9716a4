package com.nortarel.app.Notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.nortarel.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Posts the app's notifications on its one channel. The constructor only keeps the context, so
 * it can be built before a service is attached.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "messages";
    private static final String CHANNEL_NAME = "Messages";

    private Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * Posts a new notification with the title and message; tapping it sends pendingIntent. Every
     * call adds a notification of its own.
     */
    public void setNotification(String title, String message, PendingIntent pendingIntent) {
        notify((int) System.currentTimeMillis(), getBuilder(title, message, pendingIntent));
    }

    /**
     * Posts notification id with the title, the message and the picture at imageUrl shown large;
     * tapping it starts intent. A picture that cannot be fetched leaves a plain notification.
     * Fetching is network work, so this runs off the main thread.
     */
    public void showNotificationMessage(int id, String title, String message, Intent intent, String imageUrl) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = getBuilder(title, message, pendingIntent);
        try {
            InputStream input = new URL(imageUrl).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        notify(id, builder);
    }

    private NotificationCompat.Builder getBuilder(String title, String message, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_inbox)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(id, builder.build());
    }
}
