package islam.adhanalarm.source.praytime.data;

import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarUtil
{

    /**
     * @param year the year
     * @return Whether the year is a leap year or not
     */
    public static boolean isLeapYear(int year)
    {
        // Gregorian rule: 1900 is not a leap year, while 2000 and 2024 are.
        return (year % 4 == 0) && (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * @param time the time
     * @return Rounded off time to the nearest minute
     */
    public static Date roundedMinute(Date time)
    {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(time);

        double minutes = calendar.get(Calendar.MINUTE);
        double seconds = calendar.get(Calendar.SECOND);

        // 30 seconds or more rounds up: 12:34:30 becomes 12:35:00, and 12:34:29 becomes 12:34:00.
        // Milliseconds are not cleared.
        minutes = minutes + Math.round(seconds / 60.0);

        // A result of 60 minutes rolls into the next hour because the calendar is lenient.
        calendar.set(Calendar.MINUTE, (int) minutes);
        calendar.set(Calendar.SECOND, 0);

        return calendar.getTime();
    }

    /**
     * @param dateComps the date components
     * @return The Date at the start of the calculation Date
     */
    public static Date resolveTime(DateComponents dateComps)
    {
        return CalendarUtil.resolveTime(dateComps.year, dateComps.month, dateComps.day);
    }

    /**
     * @param date the source
     * @param amount the amount
     * @param field the field
     * @see Calendar
     * @return date + amount of field (as per Calendar fields)
     */
    public static Date add(Date date, int amount, int field)
    {
        // Working in UTC makes a day equal 24 hours, with no daylight-saving shifts.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * Get time at the start of the day in UTC time using the year, month and day values
     */
    private static Date resolveTime(int year, int newMonth, int day)
    {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, so the 1-based month is reduced by one.
        calendar.set(year, newMonth - 1, day, 0, 0, 0);
        return calendar.getTime();
    }

}
