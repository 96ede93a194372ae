/*
 * Drives AudioActivity and the reader's play path under Robolectric. Each test starts an
 * AudioServer on a temporary directory and routes the app's HTTP through it with the proxy system
 * properties, so downloads are served from files written by serve. afterwards the server is
 * stopped and the properties and default locale are restored. The inherited audio method lays
 * files down as already downloaded. serve only puts files on the server and registers the lengths
 * the player will see after download. The tests cover play and auto-advance, reciter change,
 * ticked downloads with success and failure, deletion, reader playback under an Arabic locale, and
 * stopping on leaving.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.lib.LocalAudioManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import audioserver.AudioServer;
import islam.adhanalarm.source.praytime.Preferences;

/** The downloads go through the stand-in audio server, reached as the HTTP proxy. */
public class AudioTest extends AppTestBase {
    private static final Locale LOCALE = Locale.getDefault();
    private File served;
    private AudioServer server;
    private AudioActivity audio;

    @Before
    public void startServer() throws IOException {
        served = Files.createTempDirectory("murottal").toFile();
        // Port 0 leaves the choice of port to the server, and port() below reads back the one it
        // uses.
        server = new AudioServer(served, 0);
        // HttpURLConnection reads these properties, so the app's requests reach the local server
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Restores the locale even when a test that changed it failed before resetting it.
        Locale.setDefault(LOCALE);
    }

    /** Puts a surah's files on the server; the player is told their length once downloaded. */
    private void serve(int sura) throws IOException {
        // Surahs 1 and 9 get no aya-0 file; the others do. So surah 108, with 3 ayas, gets files
        // 108000 to 108003.
        int first = sura == 1 || sura == 9 ? 1 : 0;
        for (int aya = first; aya <= new ParamService().getAyaCount(sura); aya++) {
            File file = new File(served, String.format("alafasy/%03d%03d.mp3", sura, aya));
            file.getParentFile().mkdirs();
            // Four bytes whose last byte is the aya number, so each file's content differs.
            Files.write(file.toPath(), new byte[]{'I', 'D', '3', (byte) aya});
            // Registered at the local path the download writes to, not at the served path, so the
            // player knows the 1000 ms length once the file arrives.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioFile(sura, aya).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so the
     * download's posted callbacks run.
     */
    private static void awaitClosed(PopupWindow popup) throws InterruptedException {
        for (int i = 0; i < 500 && popup.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse("the download finished", popup.isShowing());
    }

    private AudioActivity open() {
        audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        idle();
        return audio;
    }

    private View row(int listId, int position) {
        return row((RecyclerView) audio.findViewById(listId), position);
    }

    private String shown(int id) {
        return ((TextView) audio.findViewById(id)).getText().toString();
    }

    @Test
    public void playerTabPlaysADownloadedSurahDownloadsAnotherAndFollowsTheReciter() throws Exception {
        audio(1);
        serve(108);
        open();
        // One row per surah, with position equal to sura − 1, so row 107 is surah 108.
        assertEquals(114, ((RecyclerView) audio.findViewById(R.id.lv_audiolistmain)).getAdapter().getItemCount());
        assertEquals("Sudah dimuat turun", text(row(R.id.lv_audiolistmain, 0), R.id.status_downloadlist));
        TextView name = row(R.id.lv_audiolistmain, 0).findViewById(R.id.suraname_surahlist);
        assertEquals("name on one line", 1, name.getLineCount());
        assertEquals("Belum dimuat turun", text(row(R.id.lv_audiolistmain, 107), R.id.status_downloadlist));

        row(R.id.lv_audiolistmain, 0).findViewById(R.id.ln_download_surahlist).performClick();
        assertTrue(playing(1, 1));
        assertEquals("Al-Fatihah ayat 1 / 7", shown(R.id.display_textsura));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.ln_audio_bar).getVisibility());
        // Moves 1001 ms, one past the 1000 ms length, so completion fires and the next aya starts.
        finishAya();
        assertTrue(playing(1, 2));
        assertEquals("Al-Fatihah ayat 2 / 7", shown(R.id.display_textsura));
        assertEquals("Main/Jeda", shown(R.id.display_btnPause));
        audio.findViewById(R.id.display_btnPause).performClick();
        assertFalse(PlayService.isplayingAudio);
        audio.findViewById(R.id.display_btnPause).performClick();
        assertTrue(playing(1, 2));
        audio.findViewById(R.id.display_btnStop).performClick();
        assertFalse(PlayService.isplayingAudio);
        assertEquals(View.GONE, audio.findViewById(R.id.ln_audio_bar).getVisibility());

        row(R.id.lv_audiolistmain, 107).findViewById(R.id.ln_download_surahlist).performClick();
        View download = popup();
        assertEquals("QS.Al-Kausar ( 3 Ayat )", text(download, R.id.texttitlesurah));
        download.findViewById(R.id.download_btnok).performClick();
        // The latest popup is the download dialog opened above.
        awaitClosed(shadowOf(app).getLatestPopupWindow());
        assertTrue(new LocalAudioManager(app).checkStatusFiles(108));
        // A freshly downloaded surah starts at its aya-0 file.
        assertTrue(playing(108, 0));
        // as on a phone, surah 114's missing file fails to open
        ShadowMediaPlayer.addException(DataSource.toDataSource(audioFile(114, 0).getAbsolutePath()),
                new FileNotFoundException());
        // Four steps run ayas 0 to 3 of surah 108 to their ends.
        for (int aya = 0; aya <= 3; aya++) finishAya();
        assertFalse("no later surah is downloaded, so playback ends", PlayService.isplayingAudio);
        assertEquals(View.GONE, audio.findViewById(R.id.ln_audio_bar).getVisibility());

        audio.findViewById(R.id.btn_editqori).performClick();
        // audioFile includes the reciter name, so surah 1's files, laid down for the first
        // reciter, no longer count as downloaded.
        popup().findViewById(R.id.ln_qori1).performClick();
        assertEquals("fares_abbad", Preferences.getInstance(app).getMurattalName());
        assertEquals("Fares Abbad", shown(R.id.audio_murottalname));
        assertEquals("Belum dimuat turun", text(row(R.id.lv_audiolistmain, 0), R.id.status_downloadlist));
    }

    @Test
    public void downloadTabFetchesTheTickedSurahsClearsAndReportsAFailure() throws Exception {
        serve(112);
        serve(113);
        serve(114);
        // Removing one of surah 114's files makes its download fail partway.
        assertTrue(new File(served, "alafasy/114006.mp3").delete());
        open();
        audio.findViewById(R.id.audio_btn2).performClick();
        idle();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.ln_btndownload).getVisibility());

        // Row 110 is surah 111, which is ticked and then cleared, so the download button below
        // finds nothing ticked.
        row(R.id.lv_audiolist, 110).findViewById(R.id.ln_download_downloadlist).performClick();
        audio.findViewById(R.id.audio_btncleardownload).performClick();
        assertFalse(((CheckBox) row(R.id.lv_audiolist, 110).findViewById(R.id.checkBox_downloadlist)).isChecked());
        audio.findViewById(R.id.audio_btndownload).performClick();
        assertEquals("nothing ticked, no popup", null, shadowOf(app).getLatestPopupWindow());

        // Rows 111 and 112 are surahs 112 and 113, whose files are all served.
        row(R.id.lv_audiolist, 111).findViewById(R.id.ln_download_downloadlist).performClick();
        row(R.id.lv_audiolist, 112).findViewById(R.id.ln_download_downloadlist).performClick();
        audio.findViewById(R.id.audio_btndownload).performClick();
        popup().findViewById(R.id.download_btnok_partial).performClick();
        awaitClosed(shadowOf(app).getLatestPopupWindow());
        assertEquals("Proses download berjaya", snackbar(audio));
        assertTrue(new LocalAudioManager(app).checkStatusFiles(112));
        assertTrue(new LocalAudioManager(app).checkStatusFiles(113));
        assertEquals("Sudah dimuat turun", text(row(R.id.lv_audiolist, 112), R.id.status_downloadlist));

        // Row 113 is surah 114, with a file missing on the server.
        row(R.id.lv_audiolist, 113).findViewById(R.id.ln_download_downloadlist).performClick();
        audio.findViewById(R.id.audio_btndownload).performClick();
        popup().findViewById(R.id.download_btnok_partial).performClick();
        awaitClosed(shadowOf(app).getLatestPopupWindow());
        assertEquals("Proses download gagal", snackbar(audio));
        assertFalse(new LocalAudioManager(app).checkStatusFiles(114));
        assertEquals("Belum dimuat turun", text(row(R.id.lv_audiolist, 113), R.id.status_downloadlist));
    }

    @Test
    public void deleteTabRemovesTheTickedSurahsAfterConfirm() throws Exception {
        audio(112);
        audio(113);
        open();
        audio.findViewById(R.id.audio_btn3).performClick();
        idle();
        // Row 111 of the delete list is surah 112; surah 113 stays unticked.
        row(R.id.lv_audiolist2, 111).findViewById(R.id.ln_deletelist).performClick();
        audio.findViewById(R.id.audio_btncleardelete).performClick();
        assertFalse(((CheckBox) row(R.id.lv_audiolist2, 111).findViewById(R.id.checkBox_deletelist)).isChecked());

        row(R.id.lv_audiolist2, 111).findViewById(R.id.ln_deletelist).performClick();
        audio.findViewById(R.id.audio_btndelete).performClick();
        popup().findViewById(R.id.delete_btnok).performClick();
        assertEquals("proses delete telah selesai", snackbar(audio));
        assertFalse(new LocalAudioManager(app).checkStatusFiles(112));
        // The aya-0 file goes as well, not only the verse files.
        assertFalse(audioFile(112, 0).exists());
        assertTrue(new LocalAudioManager(app).checkStatusFiles(113));
        assertEquals("Belum dimuat turun", text(row(R.id.lv_audiolist2, 111), R.id.status_deletelist));
    }

    @Test
    public void theReaderDownloadsAMissingSurahThenPlaysTheTappedAya() throws Exception {
        serve(108);
        // a phone set to Arabic, whose digits differ from the file names'
        Locale.setDefault(new Locale("ar"));
        Intent intent = new Intent(app, SurahActivity.class).putExtra("sura", 108).putExtra("aya", 1);
        SurahActivity reader = Robolectric.buildActivity(SurahActivity.class, intent).setup().get();
        // Row 0 of the reader is the surah header, so row 2 is aya 2.
        row((RecyclerView) reader.findViewById(R.id.lv_surah_108), 2).performClick();
        popup().findViewById(R.id.ln_playmurottal).performClick();
        View download = popup();
        download.findViewById(R.id.download_btnok).performClick();
        awaitClosed(shadowOf(app).getLatestPopupWindow());
        assertTrue(new LocalAudioManager(app).checkStatusFiles(108));
        // playing() builds the path with %03d in the default locale, so under Arabic its digits
        // would not match the file names.
        Locale.setDefault(LOCALE);
        assertTrue(playing(108, 2));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.menu_audio_play).getVisibility());
    }

    @Test
    public void leavingTheScreenStopsPlayback() throws Exception {
        audio(1);
        open();
        row(R.id.lv_audiolistmain, 0).findViewById(R.id.ln_download_surahlist).performClick();
        // The back key stops playback and finishes the screen.
        audio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(PlayService.isplayingAudio);
        assertTrue(audio.isFinishing());

        open();
        row(R.id.lv_audiolistmain, 0).findViewById(R.id.ln_download_surahlist).performClick();
        assertTrue(PlayService.isplayingAudio);
        // The navigate-before button behaves like back: it stops playback and finishes the screen.
        audio.findViewById(R.id.btn_audionavigatebefore).performClick();
        assertFalse(PlayService.isplayingAudio);
        assertTrue(audio.isFinishing());
    }
}
