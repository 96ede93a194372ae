package com.raltelin.qurankarim.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.lib.ParamService;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import islam.adhanalarm.source.praytime.Preferences;

/**
 * Robolectric keeps the app's static fields between tests; each test starts from a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        java.lang.reflect.Field prefs = Preferences.class.getDeclaredField("sPreferences");
        prefs.setAccessible(true);
        prefs.set(null, null);
        PlayService.releaseMediaPlayer();
        PlayService.isplayingAudio = PlayService.isrepeatAudio = PlayService.ismultiRepeatAudio = false;
        PlayService.istabPlaying = PlayService.isnextAudio = PlayService.isprevAudio = false;
        PlayService.isSelectTabPlaying = PlayService.istabprevPlaying = false;
        SettingLayout.isfullScreen = SettingLayout.isshowMenuPlayer = false;
        SettingService.istabCurrentTime = false;
        ParamService.suraPara = ParamService.ayaPara = 0;
        // The screens of earlier tests are never destroyed; a night-mode change would recreate them.
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the screen has laid out and every posted task has run. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The view of one row of a list, laid out as it shows on screen. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static void layout(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Whether the view is shown with some of it inside the window, as the screen lays it out. */
    protected static boolean onScreen(View view) {
        idle();
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Where the reciter's files lie while external storage is not mounted. */
    protected File audioFile(int sura, int aya) {
        return new File(app.getFilesDir(), String.format(
                "data/com.raltelin.qurankarim.my/murottal/%s/%03d%03d.mp3",
                Preferences.getInstance(app).getMurattalName(), sura, aya));
    }

    /** Puts a downloaded surah in place: one second of audio per aya, the basmallah file too. */
    protected void audio(int sura) throws IOException {
        for (int aya = 0; aya <= new ParamService().getAyaCount(sura); aya++) {
            File file = audioFile(sura, aya);
            file.getParentFile().mkdirs();
            file.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    protected boolean playing(int sura, int aya) {
        return PlayService.mediaPlayer != null && PlayService.isplayingAudio
                && shadowOf(PlayService.mediaPlayer).getDataSource()
                .equals(DataSource.toDataSource(audioFile(sura, aya).getAbsolutePath()));
    }

    /** Lets the playing aya run to its end. */
    protected static void finishAya() {
        ShadowLooper.idleMainLooper(1001, TimeUnit.MILLISECONDS);
    }

    protected View popup() {
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    protected static String snackbar(Activity activity) {
        idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
