/*
 * Computes today's prayer times for the stored location from user preferences using the adhan
 * library, and turns them into display strings along with Gregorian and Hijri date strings. Every
 * public call reads the preferences and the device clock again, so nothing is cached and
 * preference changes apply on the next call. Prayers use the index order 0 to 5 (Fajr, Sunrise,
 * Dhuhr, Asr, Maghrib, Isha) for offsets, getPrayerTimes(int) and nextTimeIndex. When today's Isha
 * has passed, nextPrayer() reports NONE and the code switches to tomorrow's Fajr from
 * getNextFajrPrayerTimes.
 */
package islam.adhanalarm.source.praytime;

import android.content.Context;

import com.raltelin.qurankarim.my.R;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.HighLatitudeRule;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.Prayer;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;

/*
 * This is main source of alarm items (each prayer's time)
 * as well as next prayer's times
 */

public class Schedule
{
    /**
     * Preferences singleton that supplies the location, the method indices, the per-prayer offsets
     * and the clock format for every calculation.
     */
    private Preferences mPreferences;

    public Schedule(Context context)
    {
        mPreferences = Preferences.getInstance(context);
    }

    private Madhab getMadhab()
    {
        // A stored 0 selects Shafi; every other value selects Hanafi.
        if (mPreferences.getMadhabMethodName() == 0)
            return Madhab.SHAFI;
        else
            return Madhab.HANAFI;
    }

    private CalculationMethod getCalculateMethod()
    {
        // Maps the stored index to a method. Index 9 and any unlisted value fall through to
        // SINGAPORE.
        switch (mPreferences.getCalculationMethodName())
        {
            case 0:
                return CalculationMethod.MUSLIM_WORLD_LEAGUE;
            case 1:
                return CalculationMethod.EGYPTIAN;
            case 2:
                return CalculationMethod.KARACHI;
            case 3:
                return CalculationMethod.UMM_AL_QURA;
            case 4:
                return CalculationMethod.DUBAI;
            case 5:
                return CalculationMethod.MOON_SIGHTING_COMMITTEE;
            case 6:
                return CalculationMethod.NORTH_AMERICA;
            case 7:
                return CalculationMethod.KUWAIT;
            case 8:
                return CalculationMethod.QATAR;
            case 10:
                return CalculationMethod.OTHER;
            default:
                return CalculationMethod.SINGAPORE;
        }
    }

    private HighLatitudeRule getHighLatitudeMethodName()
    {
        // A stored 0 selects middle of the night and 1 selects seventh of the night; any other
        // value selects twilight angle.
        if (mPreferences.getHighLatitudeMethodName() == 0)
            return HighLatitudeRule.MIDDLE_OF_THE_NIGHT;
        else if (mPreferences.getHighLatitudeMethodName() == 1)
            return HighLatitudeRule.SEVENTH_OF_THE_NIGHT;
        else
            return HighLatitudeRule.TWILIGHT_ANGLE;
    }

    private SimpleDateFormat getSimpleDateFormat()
    {
        // Index 0 gives a 12-hour clock with an AM/PM marker, such as "05:12 PM"; any other index
        // gives 24-hour "17:12". Both use the default locale.
        if (mPreferences.getDateFormatIndex() == 0)
            return new SimpleDateFormat("hh:mm a", Locale.getDefault());
        else
            return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    private PrayerAdjustments getPrayerAjustments()
    {
        // Offsets are read by index 0 to 5 in prayer order, which must match the argument order of
        // the PrayerAdjustments constructor below.
        int fajr = mPreferences.getOffsetMinutesAdvanced(0);
        int sunrise = mPreferences.getOffsetMinutesAdvanced(1);
        int dhuhr = mPreferences.getOffsetMinutesAdvanced(2);
        int asar = mPreferences.getOffsetMinutesAdvanced(3);
        int maghrib = mPreferences.getOffsetMinutesAdvanced(4);
        int isya = mPreferences.getOffsetMinutesAdvanced(5);

        return new PrayerAdjustments(fajr, sunrise, dhuhr, asar, maghrib, isya);
    }

    public PrayerTimes getPrayerTimes()
    {
        // The location array is read with latitude at index 0 and longitude at index 1.
        Coordinates coordinates = new Coordinates(mPreferences.getLocation()[0], mPreferences.getLocation()[1]);

        // Times are for the current device date, and nextPrayer() is judged against the current
        // moment.
        DateComponents date = DateComponents.from(new Date());
        CalculationParameters parameters = getCalculateMethod().getParameters();

        // Using utility method to get adjustments from preferences
        parameters.adjustments = getPrayerAjustments();
        parameters.madhab = getMadhab();
        parameters.highLatitudeRule = getHighLatitudeMethodName();

        return new PrayerTimes(coordinates, date, parameters);
    }

    public String getNextPrayerName()
    {
        PrayerTimes prayerTimes = getPrayerTimes();

        // NONE means today's Isha has passed, so the next prayer is tomorrow's Fajr and it gets
        // the same label as FAJR.
        if (prayerTimes.nextPrayer() == Prayer.NONE)
            return "Seterusnya Waktu Subuh";

        switch (prayerTimes.nextPrayer())
        {
            case FAJR:
                return "Seterusnya Waktu Subuh";
            case SUNRISE:
                return "Seterusnya Waktu Terbit";
            case DHUHR:
                return "Seterusnya Waktu Dhuhr";
            case ASR:
                return "Seterusnya Waktu Asr";
            case MAGHRIB:
                return "Seterusnya Waktu Maghrib";
            case ISHA:
                return "Seterusnya Waktu Isha";
            default:
                return null;
        }
    }

    public String getPrayerTimes(int prayerIndex)
    {
        PrayerTimes prayerTimes = getPrayerTimes();
        SimpleDateFormat sdf = getSimpleDateFormat();

        switch (prayerIndex)
        {
            case 0:
                // After Isha only row 0 moves to tomorrow's Fajr; the other rows keep today's
                // times. At 22:00, for example, index 0 shows tomorrow's Fajr while index 5 still
                // shows today's Isha.
                if (prayerTimes.nextPrayer() == Prayer.NONE)
                    return sdf.format(getNextFajrPrayerTimes().fajr);
                else
                    return sdf.format(prayerTimes.fajr);
            case 1:
                return sdf.format(prayerTimes.sunrise);
            case 2:
                return sdf.format(prayerTimes.dhuhr);
            case 3:
                return sdf.format(prayerTimes.asr);
            case 4:
                return sdf.format(prayerTimes.maghrib);
            case 5:
            // Index 5 and any out-of-range index both return Isha.
            default:
                return sdf.format(prayerTimes.isha);
        }
    }

    public String getNextPrayerTimes()
    {
        SimpleDateFormat sdf = getSimpleDateFormat();
        PrayerTimes prayerTimes = getPrayerTimes();

        // After today's Isha the time shown is tomorrow's Fajr, computed with the same settings.
        if (prayerTimes.nextPrayer() == Prayer.NONE)
            return "Pukul " + sdf.format(getNextFajrPrayerTimes().fajr);

        switch (prayerTimes.nextPrayer())
        {
            case FAJR:
                return "Jam " + sdf.format(prayerTimes.fajr);
            case SUNRISE:
                return "Jam " + sdf.format(prayerTimes.sunrise);
            case DHUHR:
                return "Jam " + sdf.format(prayerTimes.dhuhr);
            case ASR:
                return "Jam " + sdf.format(prayerTimes.asr);
            case MAGHRIB:
                return "Jam " + sdf.format(prayerTimes.maghrib);
            case ISHA:
                return "Jam " + sdf.format(prayerTimes.isha);
            default:
                return null;
        }
    }

    public PrayerTimes getNextFajrPrayerTimes()
    {
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        // Calendar.add rolls the month and year over, so 31 December becomes 1 January.
        c.add(Calendar.DATE, 1);

        DateComponents date = DateComponents.from(c.getTime());
        Coordinates coordinates = new Coordinates(mPreferences.getLocation()[0], mPreferences.getLocation()[1]);
        // The parameters are built the same way as in getPrayerTimes(), so tomorrow's Fajr uses
        // the same offsets, madhab and high-latitude rule.
        CalculationParameters parameters = getCalculateMethod().getParameters();

        // Using utility method to get adjustments from preferences
        parameters.adjustments = getPrayerAjustments();
        parameters.madhab = getMadhab();
        parameters.highLatitudeRule = getHighLatitudeMethodName();

        return new PrayerTimes(coordinates, date, parameters);
    }

    public String DateToString()
    {
        String[] sMonths = {"Januari", "Pebruari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "Nopember", "Desember"};
        GregorianCalendar g = new GregorianCalendar();
        int year = g.get(Calendar.YEAR);
        int month = g.get(Calendar.MONTH);  // ZERO INDEXED!!!
        int day = g.get(Calendar.DAY_OF_MONTH);

        // The zero-based month indexes the name array directly; March gives MONTH 2 and therefore
        // "Maret".
        return day + " " + sMonths[month] + " " + year;
    }

    public String hijriDateToString(Context context)
    {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        org.joda.time.Chronology isoChronology = ISOChronology.getInstance();
        org.joda.time.Chronology isChronology = IslamicChronology.getInstance();
        // Joda months are 1-based, hence the +1 above. This builds today's local Gregorian date.
        LocalDate localDate = new LocalDate(year, month, day, isoChronology);
        // Takes the start of that day as an instant and reads it in the Islamic chronology to get
        // the Hijri day, month and year.
        LocalDate hijriDate = new LocalDate(localDate.toDateTimeAtStartOfDay(), isChronology);

        // The Hijri month is 1-based, so it is reduced by 1 to index the hijri_months resource
        // array, and the anno_hegirae string is appended after the year.
        return String.valueOf(hijriDate.getDayOfMonth()) + " " +
                context.getResources().getStringArray(R.array.hijri_months)[hijriDate.getMonthOfYear() - 1] +
                ", " + String.valueOf(hijriDate.getYear()) + " " + context.getResources().getString(R.string.anno_hegirae);
    }

    public short nextTimeIndex()
    {
        PrayerTimes prayerTimes = getPrayerTimes();

        // Returns the same 0 to 5 index used by getPrayerTimes(int). NONE maps to 0 because after
        // Isha the next prayer is tomorrow's Fajr, which getPrayerTimes(0) then displays. Any
        // other value returns -1.
        switch (prayerTimes.nextPrayer())
        {
            case FAJR:
            case NONE:
                return 0;
            case SUNRISE:
                return 1;
            case DHUHR:
                return 2;
            case ASR:
                return 3;
            case MAGHRIB:
                return 4;
            case ISHA:
                return 5;
            default:
                return -1;
        }
    }
}
