/*
 * Tests the splash screen's two start-up paths. On a first launch it waits for Next, asks for the
 * storage permission and, once the result says it was granted, opens MainActivity, finishes itself
 * and seeds a last-read entry at surah 1, aya 1. For a returning user, with the passkey set and
 * the permission already granted, setup alone forwards to MainActivity.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.raltelin.qurankarim.my.dto.LastRead;
import com.raltelin.qurankarim.my.lib.FileManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import islam.adhanalarm.source.praytime.Preferences;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void firstLaunchAsksForStorageThenOpensMainScreenWithLastReadAtFirstAya() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On a first launch nothing starts during setup; the splash waits for the Next button.
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.btn_main_next).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The system's permission screen opens, not the main screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // Only the system permission request was started; the main screen is not opened before the
        // result arrives.
        assertNull(shadowOf(splash).getNextStartedActivity());

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand, with request code 1 and a granted status, after the
        // permission has been granted so a check of it passes.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The first launch seeds last-read at surah 1, aya 1 with a non-empty save time.
        LastRead lastRead = new FileManager(app).getLastRead().get(0);
        assertEquals(1, lastRead.getSura());
        assertEquals(1, lastRead.getAya());
        assertFalse("seeded file carries its save time", lastRead.getTglubah().isEmpty());
    }

    @Test
    public void returningUserGoesStraightToMainScreen() {
        // Passkey plus an existing grant are enough for setup to forward without any tap.
        Preferences.getInstance(app).setPasskey(true);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
