/*
 * Keeps one partial wake lock in a static field so that alarm handling can hold the CPU awake
 * across acquire and release calls.
 */
package islam.adhanalarm.source.praytime;

import android.content.Context;
import android.os.PowerManager;

/**
 * Partial wake lock held while an alarm is being handled.
 */

public class WakeLock
{
    private static PowerManager.WakeLock sWakeLock;

    public static void acquire(Context context)
    {
        // The lock is created lazily. A lock that is already held is not acquired again, while one
        // that has timed out is.
        if (sWakeLock == null)
        {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName());
        }
        else if (sWakeLock.isHeld())
            return;

        // Hold wake lock for 10 minutes, maximum.
        sWakeLock.acquire(10 * 60 * 1000L);
    }

    public static void release()
    {
        if (sWakeLock != null)
        {
            if (sWakeLock.isHeld())
                sWakeLock.release();

            // Dropping the reference makes the next acquire create a new lock.
            sWakeLock = null;
        }
    }
}
