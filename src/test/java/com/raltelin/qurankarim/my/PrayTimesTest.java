/*
 * Tests the prayer-time screen, its settings screen, Schedule's calculations, location refresh,
 * the qibla popup, and the chain from alarm to receiver to service to notification. Expected
 * values come from the Adhan library. clockAt fixes the local time of day by changing the JVM
 * default time zone and the stored location, so the next prayer is known in advance; restoreZone
 * undoes the zone change after each test. Settings pass between the screens and Schedule through
 * the Preferences singleton. Times are compared to the minute because Adhan's Date values carry
 * milliseconds.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.Qibla;
import com.batoulapps.adhan.data.DateComponents;
import com.raltelin.muazzin.PrayTimesActivity;
import com.raltelin.muazzin.SettingPrayTimes;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import islam.adhanalarm.source.praytime.Preferences;
import islam.adhanalarm.source.praytime.Schedule;
import islam.adhanalarm.source.praytime.receiver.StartNotificationReceiver;
import islam.adhanalarm.source.praytime.service.StartNotificationService;

public class PrayTimesTest extends AppTestBase {
    /**
     * Captured when the class loads, before any test changes the default.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * Set by open() and read by shown(), so shown() needs open() to have run first.
     */
    private PrayTimesActivity screen;

    @After
    public void restoreZone() {
        // TimeZone.setDefault is JVM-wide, so without this later tests in the same run would see
        // the shifted zone.
        TimeZone.setDefault(ZONE);
    }

    private Preferences prefs() {
        return Preferences.getInstance(app);
    }

    /**
     * Puts the phone where the local clock reads the given hour now: a time zone of that offset
     * and a place near the equator whose sun keeps the same clock, or keeps within an hour of it
     * where the place would otherwise come within 15 degrees of the date line. There Adhan can
     * count the day's times from a neighbouring UTC date.
     */
    private void clockAt(double localHour) {
        // Fractional hour of the current UTC day: the milliseconds past midnight UTC divided by
        // the milliseconds in an hour.
        double utcHour = (System.currentTimeMillis() % 86_400_000L) / 3_600_000.0;
        // Java's % keeps the sign, so adding 36 makes the value positive before wrapping into
        // [-12, 12). Example: local 14, UTC 20.5 gives (-6.5 % 24 + 36) % 24 - 12 = -6.5, and 20.5
        // - 6.5 = 14.
        double offset = ((localHour - utcHour) % 24 + 36) % 24 - 12;
        // A SimpleTimeZone with no daylight saving, so the offset holds all day.
        TimeZone.setDefault(new SimpleTimeZone((int) Math.round(offset * 3_600_000), "Test"));
        // 15 degrees of longitude per hour of offset, clamped to 11 hours (165 degrees); an offset
        // of -6.5 puts the place at longitude -97.5 and latitude 3.1.
        prefs().setLocation(3.1f, (float) (Math.max(-11, Math.min(11, offset)) * 15));
    }

    private ActivityController<PrayTimesActivity> open() {
        // Granted before setup so the permissions hold from the activity's first callback on.
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<PrayTimesActivity> controller = Robolectric.buildActivity(PrayTimesActivity.class).setup();
        screen = controller.get();
        return controller;
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds the reference times with Adhan directly, from the stored location and today's date,
     * for comparison with Schedule.
     */
    private PrayerTimes expected(CalculationMethod method, Madhab madhab, HighLatitudeRule rule) {
        CalculationParameters parameters = method.getParameters();
        parameters.madhab = madhab;
        parameters.highLatitudeRule = rule;
        float[] at = prefs().getLocation();
        return new PrayerTimes(new Coordinates(at[0], at[1]), DateComponents.from(new Date()), parameters);
    }

    /** Adhan's times carry the milliseconds of the moment they were computed. */
    private static long minute(Date time) {
        // Rounds to the nearest minute, so 90,000 ms gives 1.5 and then 2.
        return Math.round(time.getTime() / 60_000.0);
    }

    @Test
    public void theScreenShowsTodaysTimesTheNextPrayerDatesAndPlaceAndFollowsASettingChange() {
        // At 14:00 near the equator, dhuhr has passed and asr comes next.
        clockAt(14);
        prefs().setLocality("Kuala Lumpur");
        // Index 1 is the 24-hour format, shown as "24 Jam" in the settings test.
        prefs().setDateFormatIndex(1);
        ActivityController<PrayTimesActivity> controller = open();
        Schedule schedule = new Schedule(app);
        // Row order fajr, sunrise, dhuhr, asr, maghrib, isha matches the index
        // Schedule.getPrayerTimes takes.
        int[] rows = {R.id.jam_fajar, R.id.jam_terbit, R.id.jam_dhuhur, R.id.jam_ashar, R.id.jam_maghrib, R.id.jam_isha};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(shown(rows[i]).matches("\\d\\d:\\d\\d"));
            assertEquals(schedule.getPrayerTimes(i), shown(rows[i]));
        }
        assertEquals("Seterusnya Waktu Asr", shown(R.id.text_waktuberikutnya));
        assertEquals("Jam " + shown(R.id.jam_ashar), shown(R.id.text_pukulberikutnya));
        assertEquals(schedule.DateToString(), shown(R.id.text_masehidate));
        assertTrue(shown(R.id.text_hijrdate).endsWith(" H"));
        assertEquals("Kuala Lumpur", shown(R.id.text_location));

        prefs().setDateFormatIndex(0);
        // Pause and resume make the screen pick up format index 0, which shows 12-hour times with
        // a marker whose case depends on the locale.
        controller.pause().resume();
        assertTrue(shown(R.id.jam_fajar).matches("\\d\\d:\\d\\d (AM|PM|am|pm)"));
    }

    @Test
    public void thePrayerPopupStoresTheModeAndTheMinuteOffset() {
        clockAt(10);
        prefs().setDateFormatIndex(1);
        open();
        // Sunrise's popup hides the third notification option.
        screen.findViewById(R.id.tbl_terbit).performClick();
        assertEquals("Waktu Terbit", text(popup(), R.id.text_prayname));
        assertEquals(View.GONE, popup().findViewById(R.id.option3notify).getVisibility());

        String dhuhr = shown(R.id.jam_dhuhur);
        // Dhuhr is index 2 in the per-prayer preferences read below.
        screen.findViewById(R.id.tbl_dhuhur).performClick();
        View dialog = popup();
        assertEquals("Notifikasi Sahaja", text(dialog, R.id.text_notify));
        dialog.findViewById(R.id.ln_notify).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.option3notify).getVisibility());
        // Option 1 stores mode 0 at once, before the popup is closed.
        dialog.findViewById(R.id.option1notify).performClick();
        assertEquals(0, prefs().getAlarmAdvanced(2));
        assertEquals("Tiada Notifikasi", text(dialog, R.id.text_notify));

        assertEquals("default", text(dialog, R.id.txt_adjusted));
        // Each right tap adds a minute and each left tap removes one; zero shows "default".
        dialog.findViewById(R.id.btn_rightadjusted).performClick();
        dialog.findViewById(R.id.btn_rightadjusted).performClick();
        assertEquals("2 minit", text(dialog, R.id.txt_adjusted));
        dialog.findViewById(R.id.btn_leftadjusted).performClick();
        dialog.findViewById(R.id.btn_leftadjusted).performClick();
        assertEquals("default", text(dialog, R.id.txt_adjusted));
        dialog.findViewById(R.id.btn_rightadjusted).performClick();
        assertEquals(1, prefs().getOffsetMinutesAdvanced(2));
        // Closing the popup makes the screen recompute, so the one-minute offset changes the shown
        // dhuhr time.
        dialog.findViewById(R.id.btnLanjut_notify).performClick();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("Tiada Notifikasi", shown(R.id.notify_dhuhur));
        assertNotEquals(dhuhr, shown(R.id.jam_dhuhur));
    }

    @Test
    public void settingsStoreFormatMethodMadhabAndHighLatitudeAndTheTimesFollow() {
        clockAt(10);
        SettingPrayTimes settings = Robolectric.buildActivity(SettingPrayTimes.class).setup().get();
        // The 24-hour option stores index 1.
        settings.findViewById(R.id.option24timeformat).performClick();
        assertEquals(1, prefs().getDateFormatIndex());
        assertEquals("24 Jam", ((TextView) settings.findViewById(R.id.txt_timeformat)).getText().toString());

        int[] options = {R.id.option1calculated, R.id.option2calculated, R.id.option3calculated,
                R.id.option4calculated, R.id.option5calculated, R.id.option6calculated, R.id.option7calculated,
                R.id.option8calculated, R.id.option9calculated, R.id.option10calculated, R.id.option11calculated};
        int[] labels = {R.string.muslim_world_league, R.string.egyptian, R.string.karachi, R.string.umm_al_qura,
                R.string.dubai, R.string.moon_sighting_comittee, R.string.northamerica, R.string.kuwait,
                R.string.qatar, R.string.singapore, R.string.other};
        // The eleven options store indexes 0 to 10, in the same order as the methods array of the
        // next test.
        for (int i = 0; i < options.length; i++) {
            settings.findViewById(options[i]).performClick();
            assertEquals(i, prefs().getCalculationMethodName());
            assertEquals(app.getString(labels[i]), ((TextView) settings.findViewById(R.id.txt_calculated)).getText().toString());
        }
        // Muslim World League and Egyptian use different fajr angles, so the shown fajr minute
        // changes.
        settings.findViewById(R.id.option1calculated).performClick();
        String mwlFajr = new Schedule(app).getPrayerTimes(0);
        settings.findViewById(R.id.option2calculated).performClick();
        assertNotEquals(mwlFajr, new Schedule(app).getPrayerTimes(0));

        // Taken under the default Shafi madhab; Hanafi's longer shadow rule puts asr later.
        String shafiAsr = new Schedule(app).getPrayerTimes(3);
        settings.findViewById(R.id.option2madhab).performClick();
        assertEquals(1, prefs().getMadhabMethodName());
        assertEquals("Hanafi", ((TextView) settings.findViewById(R.id.txt_madhab)).getText().toString());
        assertNotEquals(shafiAsr, new Schedule(app).getPrayerTimes(3));

        settings.findViewById(R.id.option1highlatitude).performClick();
        assertEquals(0, prefs().getHighLatitudeMethodName());
        assertEquals("Middle of the Night", ((TextView) settings.findViewById(R.id.txt_highlatitude)).getText().toString());
    }

    @Test
    public void scheduleMapsStoredIndexesToMethodMadhabAndHighLatitudeRule() {
        clockAt(10);
        CalculationMethod[] methods = {CalculationMethod.MUSLIM_WORLD_LEAGUE, CalculationMethod.EGYPTIAN,
                CalculationMethod.KARACHI, CalculationMethod.UMM_AL_QURA, CalculationMethod.DUBAI,
                CalculationMethod.MOON_SIGHTING_COMMITTEE, CalculationMethod.NORTH_AMERICA, CalculationMethod.KUWAIT,
                CalculationMethod.QATAR, CalculationMethod.SINGAPORE, CalculationMethod.OTHER};
        for (int i = 0; i < methods.length; i++) {
            prefs().setCalculationMethodName(i);
            PrayerTimes times = new Schedule(app).getPrayerTimes();
            // The stored method is the only setting changed here, so Schedule is expected to use
            // Shafi and the twilight-angle rule by default.
            PrayerTimes want = expected(methods[i], Madhab.SHAFI, HighLatitudeRule.TWILIGHT_ANGLE);
            assertEquals("method " + i, minute(want.fajr), minute(times.fajr));
            assertEquals("method " + i, minute(want.isha), minute(times.isha));
        }
        prefs().setCalculationMethodName(0);
        prefs().setMadhabMethodName(1);
        HighLatitudeRule[] rules = {HighLatitudeRule.MIDDLE_OF_THE_NIGHT, HighLatitudeRule.SEVENTH_OF_THE_NIGHT, HighLatitudeRule.TWILIGHT_ANGLE};
        // Moves the place to latitude 64.1 degrees, where a high-latitude rule takes part in
        // fixing fajr; Hanafi asr is checked under each rule too.
        prefs().setLocation(64.1f, -21.9f);
        for (int i = 0; i < rules.length; i++) {
            prefs().setHighLatitudeMethodName(i);
            PrayerTimes times = new Schedule(app).getPrayerTimes();
            PrayerTimes want = expected(CalculationMethod.MUSLIM_WORLD_LEAGUE, Madhab.HANAFI, rules[i]);
            assertEquals("rule " + i, minute(want.fajr), minute(times.fajr));
            assertEquals("hanafi asr", minute(want.asr), minute(times.asr));
        }
    }

    @Test
    public void minuteOffsetsMoveEachPrayer() {
        clockAt(10);
        PrayerTimes before = new Schedule(app).getPrayerTimes();
        for (int prayer = 0; prayer < 6; prayer++) {
            // The first argument is the minutes and the second the prayer index, so fajr moves 1
            // minute and isha 6. Distinct values make a swapped index show up.
            prefs().setOffsetMinutesAdvanced(prayer + 1, prayer);
        }
        PrayerTimes after = new Schedule(app).getPrayerTimes();
        Date[] was = {before.fajr, before.sunrise, before.dhuhr, before.asr, before.maghrib, before.isha};
        Date[] now = {after.fajr, after.sunrise, after.dhuhr, after.asr, after.maghrib, after.isha};
        for (int prayer = 0; prayer < 6; prayer++) {
            assertEquals("prayer " + prayer, prayer + 1, minute(now[prayer]) - minute(was[prayer]));
        }
    }

    @Test
    public void afterIshaTheNextPrayerIsTomorrowsFajrAndTheHijriDateIsNamed() {
        // At 23:00 near the equator, isha has passed, so the next prayer is tomorrow's fajr.
        clockAt(23);
        prefs().setDateFormatIndex(1);
        Schedule schedule = new Schedule(app);
        assertEquals("Seterusnya Waktu Subuh", schedule.getNextPrayerName());
        assertEquals(0, schedule.nextTimeIndex());
        String tomorrowFajr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(schedule.getNextFajrPrayerTimes().fajr);
        assertEquals("Pukul " + tomorrowFajr, schedule.getNextPrayerTimes());
        // After isha, index 0 already shows tomorrow's fajr rather than today's.
        assertEquals(tomorrowFajr, schedule.getPrayerTimes(0));
        assertTrue(schedule.getNextFajrPrayerTimes().fajr.after(new Date()));

        String hijri = schedule.hijriDateToString(app);
        // Pulls the month name out of a date shaped like "d Month, yyyy H".
        String month = hijri.replaceAll("^\\d{1,2} (.*), \\d{4} H$", "$1");
        assertTrue(hijri, java.util.Arrays.asList(app.getResources().getStringArray(R.array.hijri_months)).contains(month));
        // Joda's Islamic calendar, in a fixed zone with the same raw offset, gives the expected
        // month; months are 1-based, so 1 is subtracted for the array index.
        org.joda.time.LocalDate today = new org.joda.time.LocalDate(org.joda.time.chrono.IslamicChronology.getInstance(
                org.joda.time.DateTimeZone.forOffsetMillis(TimeZone.getDefault().getRawOffset())));
        assertEquals(app.getResources().getStringArray(R.array.hijri_months)[today.getMonthOfYear() - 1], month);
    }

    /** The device's geocoder: every place lies in Bangsar, Kuala Lumpur. */
    @Implements(Geocoder.class)
    public static class BangsarGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setLocality("Kuala Lumpur");
            address.setSubLocality("Bangsar");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = BangsarGeocoder.class)
    public void refreshStoresTheTrackedPlaceOrAsksToTurnLocationOn() {
        clockAt(10);
        open();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, refresh must open an alert dialog instead of storing a place.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        screen.findViewById(R.id.refresh_location).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(3.13);
        here.setLongitude(101.68);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on and a last known fix, the next refresh stores that fix and shows the place
        // as sub-locality, a hyphen, then locality.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        screen.findViewById(R.id.refresh_location).performClick();
        assertEquals(3.13f, prefs().getLocation()[0], 0.001f);
        assertEquals(101.68f, prefs().getLocation()[1], 0.001f);
        assertEquals("Bangsar-Kuala Lumpur", shown(R.id.text_location));
    }

    @Test
    public void theQiblaPopupShowsTheBearingAndStopsTrackingWhenClosed() {
        prefs().setLocation(3.13f, 101.68f);
        open();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen.findViewById(R.id.ln_qibla).performClick();
        // Adhan's bearing from the stored place, which the popup shows to one decimal place with a
        // degree sign.
        double bearing = new Qibla(new Coordinates(3.13f, 101.68f)).direction;
        assertEquals(String.format(Locale.getDefault(), "%.1f\u00B0", bearing), text(popup(), R.id.text_qibla));
        // Exactly one location listener is registered while the popup is open and none after it
        // closes.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        popup().findViewById(R.id.btn_closecompass).performClick();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Searches the posted notifications by title and returns null when none matches.
     */
    private Notification posted(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        return null;
    }

    /** Runs the service as the system would, and waits for its worker to post. */
    private void runService(Intent intent) throws InterruptedException {
        StartNotificationService service = Robolectric.buildService(StartNotificationService.class, intent).create().get();
        // Robolectric's create() runs only onCreate, so the start command is delivered here by
        // hand.
        service.onStartCommand(intent, 0, 1);
        // Gives the service's worker thread time to post, then runs whatever it queued on the main
        // looper.
        Thread.sleep(300);
        idle();
    }

    @Test
    public void theAlarmForTheNextPrayerFiresTheServiceWhichPostsItsNotification() throws Exception {
        clockAt(14);
        grant(Manifest.permission.POST_NOTIFICATIONS);
        // Opening the screen is expected to leave the next alarm set; pause leaves it in place.
        open().pause();
        Schedule schedule = new Schedule(app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(minute(schedule.getPrayerTimes().asr), minute(new Date(alarm.triggerAtTime)));
        Intent fired = ((ShadowPendingIntent) shadowOf(alarm.operation)).getSavedIntent();
        // The alarm's intent carries the prayer index as a short: 3 is asr.
        assertEquals(3, fired.getShortExtra("com.raltelin.muazzin.EXTRA_TIME_INDEX", (short) -1));

        new StartNotificationReceiver().onReceive(app, fired);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StartNotificationService.class.getName(), started.getComponent().getClassName());
        // Guards the rest of the test on the target SDK, for the reason in the message.
        assertTrue("Android 14 refuses its untyped startForeground from target 34 on",
                app.getApplicationInfo().targetSdkVersion < 34);
        runService(started);
        assertNotNull(posted("Waktu Asr"));

        // Stores mode 0 (no notification) for index 4, maghrib, so that run must post nothing.
        prefs().setAlarmAdvanced(0, 4);
        Intent maghrib = new Intent(started).putExtra("com.raltelin.muazzin.EXTRA_TIME_INDEX", (short) 4);
        runService(maghrib);
        assertEquals(null, posted("Waktu Maghrib"));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A null intent carries no index, so the service must take it from the schedule; at 14:00
        // that is still asr.
        runService(null);
        assertNotNull("extras rebuilt from the schedule", posted("Waktu Asr"));
    }
}
