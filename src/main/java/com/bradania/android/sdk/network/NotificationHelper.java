/*
 * Builds a simple notification titled "Data sync" on a high-importance channel, registering the
 * channel before each build.
 */
package com.bradania.android.sdk.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.bradania.android.sdk.R;

public class NotificationHelper {
    /**
     * Registering a channel that already exists leaves it in place, so calling this on every build
     * is harmless.
     */
    private static void createNotificationChannel(Context context) {
        String name = "Netprobe";
        // The channel id must match the one the builder uses below.
        NotificationChannel channel =
                new NotificationChannel("Netprobe channel", name, NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.createNotificationChannel(channel);
    }

    public static Notification buildSyncNotification(Context context) {
        createNotificationChannel(context);

        // Uses the same channel id as the registration, with the launcher icon and a fixed title.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "Netprobe channel")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Data sync");

        return builder.build();
    }
}
