/*
 * Builds and posts the notification for one prayer when its alarm fires. The per-prayer mode comes
 * from Preferences and picks a channel id. On Android 8 and later that channel is created with or
 * without the default alarm sound. The notification opens PrayTimesActivity. timeIndex serves as
 * both the notification id and the PendingIntent request code, so each prayer replaces only its
 * own earlier notification. WakeLock.release runs whether or not anything was posted.
 */
package com.raltelin.muazzin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.raltelin.qurankarim.my.R;

import islam.adhanalarm.source.praytime.Preferences;
import islam.adhanalarm.source.praytime.WakeLock;

import java.text.DateFormat;
import java.util.Date;

/**
 * Posts the notification of one prayer, as its alarm mode says: 0 none, 2 with the default alarm
 * sound, any other value a plain notification. The wake lock taken by the alarm is released here.
 */
public class NotificationService {
    /**
     * Indexed by timeIndex, so timeIndex must lie in 0 to 5.
     */
    private static final String[] PRAYER_NAMES = {"Waktu Subuh", "Waktu Terbit", "Waktu Dhuhr", "Waktu Asr", "Waktu Maghrib", "Waktu Isha"};

    public static void notify(Context context, short timeIndex, long actualTime) {
        int mode = Preferences.getInstance(context).getAlarmAdvanced(timeIndex);
        if (mode != 0) {
            // A channel's sound cannot be changed once the channel exists, so the sounding mode
            // and the silent mode each get their own channel id.
            String channelId = mode == 2 ? "muazzin_adhan" : "muazzin_notify";
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android 8; on earlier versions the sound comes from
            // builder.setSound below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, "muazzin", NotificationManager.IMPORTANCE_HIGH);
                if (mode == 2) {
                    channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                } else {
                    // Clears the sound that a new channel would otherwise take by default.
                    channel.setSound(null, null);
                }
                notificationManager.createNotificationChannel(channel);
            }

            Intent open = new Intent(context, PrayTimesActivity.class);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(PRAYER_NAMES[timeIndex])
                    .setContentText("Pukul " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(actualTime)))
                    .setWhen(actualTime)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, timeIndex, open, PendingIntent.FLAG_IMMUTABLE));
            if (mode == 2) {
                builder.setSound(sound);
            }
            // Using the same id per prayer means a repeat of one prayer replaces its earlier
            // notification, while different prayers stack.
            notificationManager.notify(timeIndex, builder.build());
        }
        WakeLock.release();
    }
}
