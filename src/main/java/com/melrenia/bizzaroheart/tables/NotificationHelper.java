/*
 * Posts chat notifications through the system NotificationManager.
 */
package com.melrenia.bizzaroheart.tables;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationHelper {
    private static final String CHANNEL_ID = "chat";
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Shows a chat message, tagged with the current user's id, one notification per sender.
     */
    public void showNotification(String name, String userId, String message, String from) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, a notification needs a channel. Creating "chat" again on each
            // call keeps an existing channel, including any importance the user changed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(name).setContentText(message);
        // Using userId as the tag and from.hashCode() as the id makes a later message from the
        // same sender replace the earlier notification. Senders whose hashCodes collide also
        // replace each other.
        manager.notify(userId, from.hashCode(), builder.build());
    }
}
