/*
 * Drives MainActivity's surah tab, juz tab, shortcut buttons, last-read panel and back handling
 * under Robolectric. Each tap is checked by the row text it shows or the Intent it records.
 * Robolectric records started activities instead of launching them, and next() takes them off that
 * record in order. One test checks the juz starts read from JSON against ParamService's per-aya
 * juz lookup. Another checks that several other screens leave the volume keys unhandled.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.muazzin.PrayTimesActivity;
import com.raltelin.muazzin.SettingPrayTimes;
import com.raltelin.qurankarim.my.dto.JuzList;
import com.raltelin.qurankarim.my.lib.FileManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.readjson.ReadJsonJuzList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Each call consumes one recorded start, so callers must read it right after the click that
     * caused it.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void surahListShowsAll114AndOpensTheTappedSurah() {
        MainActivity main = start();
        RecyclerView list = main.findViewById(R.id.lv_surahlist);
        assertEquals(114, list.getAdapter().getItemCount());

        // Rows are zero-based, so row 1 is sura 2.
        View baqarah = row(list, 1);
        assertEquals("2", text(baqarah, R.id.sura_surahlist));
        assertEquals("Al-Baqarah", text(baqarah, R.id.suraname_surahlist));
        assertEquals(new ParamService().getArabicSurahName(2), text(baqarah, R.id.suraarti_surahlist));
        assertEquals("Madinah | 286 Ayat", text(baqarah, R.id.placeayacount_surahlist));

        baqarah.findViewById(R.id.ln_surahmenulist).performClick();
        Intent intent = next(main);
        assertEquals(SurahActivity.class.getName(), intent.getComponent().getClassName());
        // The surah list passes the zero-based list position (1 for Al-Baqarah), not sura and aya
        // extras as the juz list does.
        assertEquals(1, intent.getIntExtra("postab_sura", -1));
    }

    @Test
    public void juzListShowsThirtyStartsAndOpensTheReaderThere() {
        MainActivity main = start();
        main.findViewById(R.id.btn_tab2).performClick();
        RecyclerView list = main.findViewById(R.id.lv_juzlist);
        assertEquals(30, list.getAdapter().getItemCount());

        View second = row(list, 1);
        assertEquals("Juz 2", text(second, R.id.juz_juzlist));
        assertEquals("Halaman 22", text(second, R.id.juzname_juzlist));
        assertEquals("Mulai QS.Al-Baqarah Ayat 142", text(second, R.id.description_juzlist));

        second.findViewById(R.id.ln_juzmenulist).performClick();
        Intent intent = next(main);
        assertEquals(SurahActivity.class.getName(), intent.getComponent().getClassName());
        // Juz 2 starts at 2:142, matching the row's text.
        assertEquals(2, intent.getIntExtra("sura", 0));
        assertEquals(142, intent.getIntExtra("aya", 0));
    }

    @Test
    public void juzStartsAgreeWithTheJuzOfEachAya() {
        MainActivity main = start();
        List<JuzList> juz = new ReadJsonJuzList(main).ReadPostExecute();
        ParamService param = new ParamService();
        for (int i = 0; i < juz.size(); i++) {
            int sura = juz.get(i).getSura(), aya = juz.get(i).getAya();
            assertEquals("juz " + (i + 1), i + 1, param.getCategoryJuz(sura, aya));
            if (i > 0) {
                // When a juz starts at aya 1, the aya before it is the last of the previous sura;
                // for a start at 3:1 that would be 2:286, since Al-Baqarah has 286 ayat.
                int before = aya > 1 ? param.getCategoryJuz(sura, aya - 1)
                        : param.getCategoryJuz(sura - 1, param.getAyaCount(sura - 1));
                assertEquals("aya before juz " + (i + 1), i, before);
            }
        }
    }

    @Test
    public void buttonsOpenTheirScreensAndLastReadOpensTheReaderThere() {
        // The controller is kept so the test can pause and resume the same activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        int[] buttons = {R.id.btn_main_search, R.id.btn_main_surahview, R.id.btn_main_audio,
                R.id.btn_main_praytimes, R.id.btn_main_setting};
        Class<?>[] screens = {SearchActivity.class, SurahViewActivity.class, AudioActivity.class,
                PrayTimesActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Checked in the same iteration as the click, so each button is paired with its own
            // start.
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }

        // With no saved last-read, the panel shows the 1:1 fallback.
        assertEquals("QS.Al-Fatihah Ayat : 1  | Juz 1", text(main.getWindow().getDecorView(), R.id.txt_lastread));
        new FileManager(main).writeLastRead(2, 255);
        // The label is expected to change only after this pause and resume, once the activity
        // reads the new last-read file.
        controller.pause().resume();
        // 2:255 falls in juz 3.
        assertEquals("QS.Al-Baqarah Ayat : 255  | Juz 3", text(main.getWindow().getDecorView(), R.id.txt_lastread));
        main.findViewById(R.id.ln_lastread).performClick();
        Intent intent = next(main);
        assertEquals(SurahActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("sura", 0));
        assertEquals(255, intent.getIntExtra("aya", 0));
    }

    @Test
    public void theVolumeKeysReachTheSystemOnScreensThatHandleBack() {
        Class<?>[] screens = {SplashActivity.class, SearchActivity.class, SurahViewActivity.class,
                SettingActivity.class, TajwidActivity.class, InfoActivity.class, SettingPrayTimes.class};
        for (Class<?> screen : screens) {
            // asSubclass satisfies buildActivity's generic bound and would throw
            // ClassCastException for a listed class that is not an Activity.
            Activity shown = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // onKeyDown returning false means the key was not consumed, so the system can still
            // change the volume.
            assertFalse(screen.getSimpleName(), shown.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        }
    }

    @Test
    public void backClosesAnOpenBookmarkFolderBeforeLeaving() {
        // A bookmark is written first so the folder list has a row to open.
        new FileManager(app).writeBookmark(2, 255, "Harian");
        MainActivity main = start();
        main.findViewById(R.id.btn_tab3).performClick();
        RecyclerView folders = main.findViewById(R.id.lv_bookmarkfolder);
        row(folders, 0).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_bookmarkfolderlist).getVisibility());

        // The first back press only closes the open folder, so the activity keeps running.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_bookmarkfolder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ln_bookmarkfolderlist).getVisibility());
        assertFalse(main.isFinishing());

        // With no folder open, back leaves the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
