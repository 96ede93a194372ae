/*
 * Runs a foreground service that, on each start, works out which prayer alarm to handle and hands
 * that data to a background task. When started without an intent, it rebuilds the alarm extras
 * from the current schedule. The task loops every two seconds. In each pass it either opens the
 * prayer-times screen (when the app is in the foreground) or reschedules the next alarm, then
 * posts the prayer notification or releases the wake lock. onStartCommand stops the task after
 * about one second, so it normally completes one pass.
 */
package islam.adhanalarm.source.praytime.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.batoulapps.adhan.Prayer;
import com.batoulapps.adhan.PrayerTimes;
import com.raltelin.muazzin.NotificationService;
import com.raltelin.muazzin.SettingPrayTimes;
import com.raltelin.muazzin.Utils;
import com.raltelin.qurankarim.my.R;

import islam.adhanalarm.source.praytime.Schedule;
import islam.adhanalarm.source.praytime.WakeLock;
import islam.adhanalarm.source.praytime.receiver.StartNotificationReceiver;

import java.util.Calendar;
import java.util.Date;

public class StartNotificationService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	public static Calendar dateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// On Android O and later, startForeground needs a notification on a channel.
		// IMPORTANCE_NONE keeps that channel from showing it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = "default";
			NotificationManager notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "muazzin", NotificationManager.IMPORTANCE_NONE);
			notificationManager.createNotificationChannel(channel);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			Notification notification = notificationBuilder
					.setCategory(Notification.CATEGORY_ALARM)
					.setSmallIcon(R.drawable.ic_notify)
					.setPriority(Notification.PRIORITY_MAX)
					.build();
			startForeground(1, notification);
		}
		// With no intent, the extras are rebuilt from the schedule. When no prayer remains today
		// (nextPrayer is NONE), the next day's Fajr time is used instead.
		if (null == intent) {
			Schedule schedule = new Schedule(this);
			short timeIndex = schedule.nextTimeIndex();
			PrayerTimes prayerTimes = schedule.getPrayerTimes();
			Calendar time;
			if (prayerTimes.nextPrayer() == Prayer.NONE) {
				time = dateToCalendar(schedule.getNextFajrPrayerTimes().timeForPrayer(Prayer.FAJR));
			} else {
				time = dateToCalendar(prayerTimes.timeForPrayer(prayerTimes.nextPrayer()));
			}
			
			intent = new Intent();
			intent.putExtra("com.raltelin.muazzin.EXTRA_ACTUAL_TIME", time.getTimeInMillis());
			intent.putExtra("com.raltelin.muazzin.EXTRA_TIME_INDEX", timeIndex);
		}

		StartNotificationTask startTask = new StartNotificationTask(this, intent);
		new Thread(startTask).start();
		// The one-second sleep lets the task begin its first pass before doStop is called. The
		// flag is checked only at the top of each loop, so a pass already under way still
		// finishes.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		startTask.doStop();
		return START_NOT_STICKY;
	}
	
	/**
	 * The stop flag is read and written only under this task's lock, so a flag set from the
	 * service thread is seen by the worker thread.
	 */
	final class StartNotificationTask implements Runnable {
		private final Context context;
		private final Intent intent;
		private boolean doStop = false;
		
		StartNotificationTask(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}
		
		public synchronized void doStop() {
			this.doStop = true;
		}
		
		private synchronized boolean keepRunning() {
			return !this.doStop;
		}
		
		@Override
		public void run() {
			while(keepRunning()) {
				
				if(Utils.getIsForeground()) {
					Intent intent = new Intent(context, SettingPrayTimes.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					StartNotificationReceiver.setNext(context);
				}
 				
				// A missing time index reads as -1, meaning there is nothing to notify, so only
				// the wake lock is released. A missing actual time reads as 0.
				short timeIndex = intent.getShortExtra("com.raltelin.muazzin.EXTRA_TIME_INDEX", (short) -1);
				if(timeIndex == -1) {
					WakeLock.release();
				} else {
					long actualTime = intent.getLongExtra("com.raltelin.muazzin.EXTRA_ACTUAL_TIME", 0);
					NotificationService.notify(context, timeIndex, actualTime);
				}
				
				try {
					// With the stop requested at about one second, the flag is normally set by the
					// time this two-second pause ends, so the loop exits after one pass.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
}
