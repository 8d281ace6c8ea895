/*
 * Builds and posts notifications. On Android O and later, buildNotification first registers one of
 * two channels, chosen by the sound flag: a default-importance channel with the default
 * notification sound, or a low-importance silent one. It then sets up a compat builder and points
 * it at that channel's id. On older versions the builder's own sound, vibration, lights, defaults
 * and priority apply instead. showNotification gets the NotificationManager, builds the
 * notification and posts it under the given id.
 */
package com.peltatix.android.proxycloud.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.peltatix.android.proxycloud.R;

public class NotificationHelper {

    public static NotificationCompat.Builder buildNotification(Context context,
                                        NotificationManager notificationManager,
                                        String title,
                                        String text,
                                        boolean vibrate,
                                        boolean sound,
                                        boolean autoCancel,
                                        PendingIntent pendingIntent,
                                        int priority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel nc;
            // Once a channel exists, creating it again with the same id only updates its name and
            // description, so later changes to vibration, lights or sound for that id have no
            // effect.
            if (sound) {
                nc = new NotificationChannel(
                        context.getString(R.string.default_notification_channel_id),
                        context.getString(R.string.default_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
            } else {
                nc = new NotificationChannel(
                        context.getString(R.string.low_priority_notification_channel_id),
                        context.getString(R.string.low_priority_notification_channel_name),
                        NotificationManager.IMPORTANCE_LOW);
            }

            //Enable status bar LED;
            nc.setDescription(text);
            nc.enableLights(true);
            nc.setLightColor(ContextCompat.getColor(context, R.color.color_primary));

            //Enable vibration
            if (vibrate) {
                nc.enableVibration(true);
                // The pattern lists alternating off and on durations in milliseconds, starting
                // with a 100 ms pause before the first vibration.
                nc.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            }

            if (sound) {
                // set the sound
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                nc.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);
            } else {
                // A channel plays the default notification sound unless told otherwise, so the
                // silent channel clears its sound explicitly.
                nc.setSound(null, null);
            }

            notificationManager.createNotificationChannel(nc);
        }

        // Starts on the default channel id; setChannelId below replaces it so it matches the
        // channel registered above.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        // The LED is on for 500 ms and off for 5000 ms; on O and later the channel's light
        // settings apply instead.
        mBuilder.setLights(ContextCompat.getColor(context, R.color.color_primary),500,5000);
        mBuilder.setSmallIcon(R.drawable.cloud_white);

        if (vibrate) {
            mBuilder.setVibrate(new long[] {100, 250});
        }
        if (sound) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (autoCancel) {
            mBuilder.setAutoCancel(true);
        }

        if (pendingIntent != null) {
            mBuilder.setContentIntent(pendingIntent);
        }

        // On O and later the channel's importance decides how the notification behaves, so this
        // priority only matters on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(priority);
        }
        // Called after the explicit sound and vibration have been set; where a default flag is
        // set, the system default takes the place of the matching explicit value.
        setDefaults(mBuilder, sound, vibrate);

        // Must match the id of the channel created above, because on O and later a notification is
        // tied to its channel through this id.
        mBuilder.setChannelId(sound
                ? context.getString(R.string.default_notification_channel_id)
                : context.getString(R.string.low_priority_notification_channel_id));

        return mBuilder;
    }

    private static void setDefaults(NotificationCompat.Builder builder, boolean sound, boolean vibrate) {
        // default flags: all (-1), sound and lights (5), or vibration and lights (6)
        int defaults;
        if (sound) {
            defaults = vibrate ? NotificationCompat.DEFAULT_ALL
                    : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS;
        } else {
            if (!vibrate) {
                // With neither sound nor vibration, setDefaults is never called, so the builder's
                // explicit settings stay as they are.
                return;
            }
            defaults = NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaults);
    }

    public static void showNotification(Context context,
                                        int notificationId,
                                        String title,
                                        String text,
                                        boolean vibrate,
                                        boolean autoCancel,
                                        PendingIntent pendingIntent,
                                        boolean sound,
                                        int priority) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = buildNotification(
                context,
                manager,
                title,
                text,
                vibrate,
                sound,
                autoCancel,
                pendingIntent,
                priority);

        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding a new one.
        manager.notify(notificationId, builder.build());
    }

}
