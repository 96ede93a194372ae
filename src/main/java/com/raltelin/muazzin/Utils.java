package com.raltelin.muazzin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Static helpers for finding a Clock app, plus process-wide flags held in static fields.
 */
public class Utils {
    private static boolean mIsForeground;
    public static boolean isRestartNeeded;

    /**
     * Packages are tried in this order, and the first one installed wins.
     */
    private static final String[] DESK_CLOCK_PACKAGES = {
            "com.google.android.deskclock",
            "com.android.deskclock",
    };

    /**
     * 'Other' phone OEM clock apps.
     */
    private static final String[] OTHER_CLOCK_PACKAGES = {
            "com.sec.android.app.clockpackage",
    };


    /**
     * Try searching for a generic Clock app on the device, with fallbacks for a few phone
     * OEMs; returns null if none is installed.
     */
    private static Intent getDefaultClockIntent(Context cxt) {
        // Stock desk clock packages are checked first, then OEM clock apps. Returns null if none
        // is installed.
        PackageManager packageManager = cxt.getPackageManager();
        for (String deskClockPackage : DESK_CLOCK_PACKAGES) {
            try{
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // moves the loop to the next candidate.
                packageManager.getPackageInfo(deskClockPackage, 0);
                // If an installed package has no launcher activity, this returns null at once
                // without trying the later packages.
                return packageManager.getLaunchIntentForPackage(deskClockPackage);
            } catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
        }
        for (String clockPackage : OTHER_CLOCK_PACKAGES) {
            try {
                packageManager.getPackageInfo(clockPackage, 0);
                return packageManager.getLaunchIntentForPackage(clockPackage);
            } catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
        }
        return null;
    }

    /**
     * Tries the alarm screen of the default Clock app first, then falls back to launching a Clock app.
     */
    public static Intent getDefaultAlarmsIntent(Context cxt) {
        PackageManager packageManager = cxt.getPackageManager();
        for (String deskClockPackage : DESK_CLOCK_PACKAGES) {
            try {
                // The same activity class name is tried inside each desk clock package.
                // getActivityInfo throws if that package lacks the component.
                ComponentName componentName = new ComponentName(deskClockPackage ,
                        "com.android.deskclock.AlarmClock");
                packageManager.getActivityInfo(componentName, 0);
                return Intent.makeMainActivity(componentName);
            } catch (PackageManager.NameNotFoundException e) {
                //ignore.
            }
        }
        // The fallback can also return null, so callers must handle a null intent.
        return getDefaultClockIntent(cxt);
    }

    public static boolean getIsForeground() {
        return mIsForeground;
    }

    /**
     * Static state is shared by every component in the process and is lost when the process dies.
     */
    public static void setIsForeground(boolean isForeground) {
        Utils.mIsForeground = isForeground;
    }

}
