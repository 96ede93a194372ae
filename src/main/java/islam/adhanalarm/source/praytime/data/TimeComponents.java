package islam.adhanalarm.source.praytime.data;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeComponents
{
    public final int minutes;
    private final int hours;
    private final int seconds;

    /**
     * Calculate a Time components object from a double value
     *
     * @param value value to convert to time components
     * @return the calculated TimeComponents object
     */
    public static TimeComponents fromDouble(double value)
    {
        // NaN or infinite input returns null, so callers must handle a missing time.
        if (Double.isInfinite(value) || Double.isNaN(value))
            return null;

        // Example: 5.755 gives 5 hours and floor(0.755 × 60) = 45 minutes. Seconds are
        // floor((5.755 − 5.75) × 3600) = 18.
        double hours = Math.floor(value);
        double minutes = Math.floor((value - hours) * 60.0);
        double seconds = Math.floor((value - (hours + minutes / 60.0)) * 60.0 * 60.0);

        return new TimeComponents((int) hours, (int) minutes, (int) seconds);
    }

    private TimeComponents(int hours, int minutes, int seconds)
    {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Get the date of the time components
     *
     * @param date current date
     * @return The Date object generated from the time components
     */
    public Date dateComponents(Date date)
    {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);

        // Hours are added, not set, so values of 24 or more, or negative, roll over the day in
        // UTC. For example, 25.5 gives 01:30 the next day, and −0.5 gives 23:30 the previous day.
        calendar.add(Calendar.HOUR_OF_DAY, hours);

        return calendar.getTime();
    }

}
