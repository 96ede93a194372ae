/*
 * Schedules and handles the single prayer alarm. setNext reads today's PrayerTimes from Schedule
 * and takes the next prayer's time, or tomorrow's Fajr. It sets an RTC_WAKEUP alarm whose extras
 * carry that time and Schedule.nextTimeIndex. onReceive takes the wake lock and passes the same
 * extras on to StartNotificationService.
 */
package islam.adhanalarm.source.praytime.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.batoulapps.adhan.Prayer;
import com.batoulapps.adhan.PrayerTimes;

import islam.adhanalarm.source.praytime.Schedule;
import islam.adhanalarm.source.praytime.WakeLock;
import islam.adhanalarm.source.praytime.service.StartNotificationService;

import java.util.Date;

/**
 * Holds one alarm at the next prayer time. When it fires, the wake lock is taken and
 * StartNotificationService runs with the alarm's extras.
 */
public class StartNotificationReceiver extends BroadcastReceiver {

    /**
     * Replaces any earlier alarm. After Isha the next prayer is tomorrow's Fajr, index 0.
     */
    public static void setNext(Context context) {
        Schedule schedule = new Schedule(context);
        PrayerTimes prayerTimes = schedule.getPrayerTimes();
        Date time;
        // nextPrayer returns Prayer.NONE once Isha has passed, so the time comes from tomorrow's
        // schedule.
        if (prayerTimes.nextPrayer() == Prayer.NONE) {
            time = schedule.getNextFajrPrayerTimes().fajr;
        } else {
            time = prayerTimes.timeForPrayer(prayerTimes.nextPrayer());
        }

        Intent intent = new Intent(context, StartNotificationReceiver.class);
        intent.putExtra("com.raltelin.muazzin.EXTRA_ACTUAL_TIME", time.getTime());
        intent.putExtra("com.raltelin.muazzin.EXTRA_TIME_INDEX", schedule.nextTimeIndex());
        // Request code 0 and the same component give every call the same PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12 an exact alarm needs the exact-alarm permission. Without it the alarm
        // falls back to set, which the system may deliver late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time.getTime(), pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // NotificationService.notify releases this lock.
        WakeLock.acquire(context);
        Intent service = new Intent(context, StartNotificationService.class);
        service.putExtras(intent);
        // From Android 8 a background start must be a foreground start, and the service must then
        // call startForeground quickly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
