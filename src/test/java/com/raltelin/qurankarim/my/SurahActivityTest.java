/*
 * Drives the Quran reader, SurahActivity. It opens from an intent naming a surah either by number
 * under "sura" or by zero-based position under "postab_sura", plus an aya. The tests then check
 * the title pager, the list rows, the go-to and repeat dialogs, bookmarks, last-read, sharing,
 * full screen, leaving, and audio playback through the static PlayService.isplayingAudio flag.
 * Pager positions run backwards, position = 114 − surah, so 113 is Al-Fatihah and 0 is An-Naas.
 * Row 0 of each surah list is its header, so row n is aya n. Playback needs the surah's audio put
 * in place by audio() before the play button is pressed.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.raltelin.qurankarim.my.dto.Bookmark;
import com.raltelin.qurankarim.my.lib.FileManager;
import com.raltelin.qurankarim.my.lib.PlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class SurahActivityTest extends AppTestBase {

    /**
     * The key picks how the surah is named: "sura" takes the surah number and "postab_sura" its
     * zero-based position. idle() lets the posted scroll to the aya finish.
     */
    private SurahActivity open(String key, int value, int aya) {
        Intent intent = new Intent(app, SurahActivity.class).putExtra(key, value).putExtra("aya", aya);
        SurahActivity reader = Robolectric.buildActivity(SurahActivity.class, intent).setup().get();
        idle();
        return reader;
    }

    /** The reader on Al-Fatihah, its audio present and the first aya playing. */
    private SurahActivity playingFirstAya() throws Exception {
        audio(1);
        SurahActivity reader = open("sura", 1, 1);
        row(reader.findViewById(R.id.lv_surah_001), 1).performClick();
        popup().findViewById(R.id.ln_playmurottal).performClick();
        return reader;
    }

    private static String title(SurahActivity reader, int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    /**
     * Resource id the view's background was inflated from, used to tell the play icon from the
     * pause icon.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensOnTheSurahFromListJuzOrSearchWithItsHeaderAndScrollsToTheAya() {
        SurahActivity first = open("postab_sura", 0, 0);
        // postab_sura 0 lands on pager position 113, which is Al-Fatihah, and the title fits on
        // one line.
        assertEquals(113, ((ViewPager) first.findViewById(R.id.titles)).getCurrentItem());
        assertEquals("1. Al-Fatihah", title(first, R.id.txt_titlesurah));
        assertEquals(1, ((TextView) first.findViewById(R.id.txt_titlesurah)).getLineCount());
        ViewPager pager = first.findViewById(R.id.titles);
        View bar = first.findViewById(R.id.menu_bottom);
        // Padding is subtracted so the last list row is not hidden behind the bottom bar.
        assertTrue("the list ends above the bottom bar",
                pager.getBottom() - pager.getPaddingBottom() <= bar.getTop() && bar.getHeight() > 0);
        // The first surah has no previous title, so that slot is blank.
        assertEquals("", title(first, R.id.txt_prevtitlesurah));
        assertEquals("2. Al-Baqarah", title(first, R.id.txt_nexttitlesurah));
        View head = row(first.findViewById(R.id.lv_surah_001), 0);
        assertEquals("Mekah", text(head, R.id.place));
        assertEquals("Pembukaan", text(head, R.id.suraname));
        assertEquals("7 Ayat", text(head, R.id.ayacount));
        // Al-Fatihah's header shows no bismillah image, while An-Naas's header does.
        assertEquals(View.GONE, head.findViewById(R.id.bismillah_img).getVisibility());

        SurahActivity last = open("postab_sura", 113, 0);
        // postab_sura 113 is the last surah, An-Naas, at pager position 0, with a blank next
        // title.
        assertEquals(0, ((ViewPager) last.findViewById(R.id.titles)).getCurrentItem());
        assertEquals("113. Al-Falaq", title(last, R.id.txt_prevtitlesurah));
        assertEquals("", title(last, R.id.txt_nexttitlesurah));
        assertEquals(View.VISIBLE, row(last.findViewById(R.id.lv_surah_114), 0)
                .findViewById(R.id.bismillah_img).getVisibility());

        Intent toAya = new Intent(app, SurahActivity.class).putExtra("sura", 2).putExtra("aya", 141);
        ActivityController<SurahActivity> atAya = Robolectric.buildActivity(SurahActivity.class, toAya).setup();
        idle();
        ViewPager pages = atAya.get().findViewById(R.id.titles);
        // Surah 2 sits at position 114 − 2 = 112, and the list is scrolled so that row 141, aya
        // 141, is the first visible row.
        assertEquals(112, pages.getCurrentItem());
        RecyclerView list = atAya.get().findViewById(R.id.lv_surah_002);
        layout(list);
        assertEquals(141, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // turned while on surah 3, the screen is made again from the same intent
        pages.setCurrentItem(111);
        // Position 111 is surah 3. After the recreate, the aya jump from the intent is not applied
        // to this other surah, so its list starts at row 0.
        atAya.recreate();
        idle();
        RecyclerView other = atAya.get().findViewById(R.id.lv_surah_003);
        layout(other);
        assertEquals(0, ((LinearLayoutManager) other.getLayoutManager()).findFirstVisibleItemPosition());
        // the same on surah 11, beside a jump to surah 12
        ActivityController<SurahActivity> atTwelve = Robolectric.buildActivity(SurahActivity.class,
                new Intent(app, SurahActivity.class).putExtra("sura", 12).putExtra("aya", 50)).setup();
        idle();
        ((ViewPager) atTwelve.get().findViewById(R.id.titles)).setCurrentItem(103);
        atTwelve.recreate();
        idle();
        RecyclerView eleven = atTwelve.get().findViewById(R.id.lv_surah_011);
        layout(eleven);
        assertEquals(0, ((LinearLayoutManager) eleven.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void rowsShowArabicWithItsNumberLatinTranslationTajwidAndPageLabel() {
        SurahActivity reader = open("sura", 1, 1);
        View aya = row(reader.findViewById(R.id.lv_surah_001), 1);
        // The Arabic text of aya 1 begins with the surah title and carries its aya number in
        // Arabic-Indic digits.
        CharSequence arabic = ((TextView) aya.findViewById(R.id.text1_quran)).getText();
        assertTrue(arabic.toString().startsWith("الفَاتِحَة"));
        assertTrue("Arabic-Indic aya number", arabic.toString().contains("\u0661"));
        // With default settings the first three characters carry exactly one colour span.
        ForegroundColorSpan[] tajwid = ((Spanned) arabic).getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(1, tajwid.length);
        assertEquals(-29696, tajwid[0].getForegroundColor());
        assertEquals("Al-Fatihah 1", text(aya, R.id.text_latin));
        assertEquals("Ayat 1 surah Pembukaan.", text(aya, R.id.text_arti));
        assertEquals("QS.Al-Fatihah 1 : 1 ( Juz 1 )", text(aya, R.id.indicator_aya_sura));
        // The page label is hidden on this row.
        assertEquals(View.GONE, aya.findViewById(R.id.ln_bottom).getVisibility());
        TextView arabicView = aya.findViewById(R.id.text1_quran);
        float size = arabicView.getTextSize();
        // Drawing twice onto a 411-pixel-wide bitmap checks that rendering does not change the
        // size it was given.
        Canvas canvas = new Canvas(Bitmap.createBitmap(411, 200, Bitmap.Config.ARGB_8888));
        arabicView.draw(canvas);
        arabicView.draw(canvas);
        assertEquals("redrawing keeps the size", size, arabicView.getTextSize(), 0f);

        SurahActivity baqarah = open("sura", 2, 141);
        View beforeJuz2 = row(baqarah.findViewById(R.id.lv_surah_002), 141);
        // Row 141 of Al-Baqarah shows the page label, "Halaman 21".
        assertEquals(View.VISIBLE, beforeJuz2.findViewById(R.id.ln_bottom).getVisibility());
        assertEquals("Halaman 21", text(beforeJuz2, R.id.text_bottompages));
    }

    @Test
    public void swipingMovesTheTitlesAndTheyAreBlankAtBothEnds() {
        SurahActivity reader = open("sura", 2, 1);
        ViewPager pager = reader.findViewById(R.id.titles);
        // Jumping to position 113 makes Al-Fatihah the title with a blank previous slot. At 111
        // the three slots read surahs 2, 3 and 4. At 0 An-Naas has a blank next slot.
        pager.setCurrentItem(113);
        assertEquals("1. Al-Fatihah", title(reader, R.id.txt_titlesurah));
        assertEquals("", title(reader, R.id.txt_prevtitlesurah));
        pager.setCurrentItem(111);
        assertEquals("2. Al-Baqarah", title(reader, R.id.txt_prevtitlesurah));
        assertEquals("3. Ali'Imran", title(reader, R.id.txt_titlesurah));
        assertEquals("4. An-Nisaa'", title(reader, R.id.txt_nexttitlesurah));
        pager.setCurrentItem(0);
        assertEquals("114. An-Naas", title(reader, R.id.txt_titlesurah));
        assertEquals("", title(reader, R.id.txt_nexttitlesurah));
    }

    @Test
    public void goToAyaRefusesEmptyAndTooLargeAndScrollsOnOkOrDone() {
        SurahActivity reader = open("sura", 2, 1);
        RecyclerView list = reader.findViewById(R.id.lv_surah_002);
        reader.findViewById(R.id.low_priority).performClick();
        View dialog = popup();
        assertEquals("QS.Al-Baqarah", text(dialog, R.id.text_goto_title));
        EditText number = dialog.findViewById(R.id.editTex_goto);
        // The hint shows the valid range, 1 to the surah's aya count.
        assertEquals("1 - 286", number.getHint().toString());

        // An empty number and 287, one past 286, are both refused with toasts while the dialog
        // stays open.
        dialog.findViewById(R.id.ok_goto_aya).performClick();
        assertEquals("Nombor Ayat Tidak Boleh Kosong", ShadowToast.getTextOfLatestToast());
        number.setText("287");
        dialog.findViewById(R.id.ok_goto_aya).performClick();
        assertEquals("Nombor Ayat Tidak Boleh Melebihi Dari 286", ShadowToast.getTextOfLatestToast());

        number.setText("100");
        // The keyboard's Done action works like OK and scrolls so that row 100 is first.
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        layout(list);
        assertEquals(100, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void ayaPopupSharesTheRowBookmarksItAndSavesItAsLastRead() {
        // The folder is created before the reader opens so the bookmark dialog lists exactly one
        // existing folder.
        new File(app.getFilesDir(), "data/com.raltelin.qurankarim.my/.bookmark/Harian").mkdirs();
        SurahActivity reader = open("sura", 2, 5);
        RecyclerView list = reader.findViewById(R.id.lv_surah_002);

        row(list, 5).performClick();
        assertEquals("QS.Al-Baqarah Ayat 5", text(popup(), R.id.texttitle));
        // Sharing starts a chooser whose inner intent carries the rendered row as an image stream
        // from the app's content provider.
        popup().findViewById(R.id.ln_shareaya).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.raltelin.qurankarim.my/idimages/image.png", image.toString());

        row(list, 5).performClick();
        popup().findViewById(R.id.ln_tambahbookmark).performClick();
        View window = popup();
        assertEquals(View.VISIBLE, window.findViewById(R.id.ln_bookmark1).getVisibility());
        // Tapping an existing folder adds the bookmark straight away and confirms with a snackbar.
        row(window.findViewById(R.id.lv_bookmarkrecycleview), 0).performClick();
        assertEquals("Bookmark telah ditambahkan", snackbar(reader));
        row(list, 6).performClick();
        popup().findViewById(R.id.ln_tambahbookmark).performClick();
        window = popup();
        // On the new-folder path, OK with an empty name keeps the popup open and creates no
        // folder.
        window.findViewById(R.id.bookmark_btnok1).performClick();
        window.findViewById(R.id.bookmark_btnok2).performClick();
        assertTrue("an empty name is refused", shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(1, new FileManager(app).getDirectoryBookmark().size());
        ((EditText) window.findViewById(R.id.edit_bookmarkfolder)).setText("Hafalan");
        // With a name given, the folder is created and aya 6 goes into it, while Harian keeps only
        // aya 5.
        window.findViewById(R.id.bookmark_btnok2).performClick();
        List<Bookmark> harian = new FileManager(app).getFilefromBookmark("Harian");
        assertEquals(1, harian.size());
        assertEquals(5, harian.get(0).getAya());
        assertEquals(2, new FileManager(app).getFilefromBookmark("Hafalan").get(0).getSura());
        assertEquals(6, new FileManager(app).getFilefromBookmark("Hafalan").get(0).getAya());

        row(list, 7).performClick();
        popup().findViewById(R.id.ln_terakhirbaca).performClick();
        // Saving aya 7 as last-read is confirmed. A new MainActivity then shows it with its juz
        // and a non-empty time.
        popup().findViewById(R.id.bacaanretakhir_btnok).performClick();
        assertEquals("Data Terakhir diBaca sudah diUpdate", snackbar(reader));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("QS.Al-Baqarah Ayat : 7  | Juz 1", text(main.getWindow().getDecorView(), R.id.txt_lastread));
        assertFalse(text(main.getWindow().getDecorView(), R.id.txt_lastreadtime).isEmpty());
    }

    @Test
    public void playingAnAyaNeedsTheSurahAudioOrOffersTheDownload() throws Exception {
        SurahActivity reader = open("sura", 2, 1);
        RecyclerView list = reader.findViewById(R.id.lv_surah_002);
        row(list, 3).performClick();
        // With no audio for the surah, play opens the download popup for the whole surah, and
        // nothing starts.
        popup().findViewById(R.id.ln_playmurottal).performClick();
        assertEquals("QS.Al-Baqarah ( 286 Ayat )", text(popup(), R.id.texttitlesurah));
        assertFalse(PlayService.isplayingAudio);

        audio(2);
        row(list, 3).performClick();
        popup().findViewById(R.id.ln_playmurottal).performClick();
        // Once the audio exists, play starts at aya 3. The row shows the play marker, and the
        // audio bar replaces the normal menu.
        assertTrue(playing(2, 3));
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.ivPlay).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.menu_audio_play).getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.menu_button).getVisibility());
    }

    @Test
    public void playerPausesStopsAdvancesCarriesOverAndRepeatsARange() throws Exception {
        // Audio for both surahs is placed, since playback runs on from Al-Falaq into An-Naas.
        audio(113);
        audio(114);
        SurahActivity reader = open("sura", 113, 1);
        RecyclerView list = reader.findViewById(R.id.lv_surah_113);
        row(list, 4).performClick();
        popup().findViewById(R.id.ln_playmurottal).performClick();
        View pause = reader.findViewById(R.id.btnPause);
        assertEquals("Main/Jeda", title(reader, R.id.btnPause));
        assertEquals("Ulang", title(reader, R.id.btnmultiRepeat));

        // Pause stops playback and switches the button to the play icon; a second tap resumes at
        // the same aya.
        pause.performClick();
        assertFalse(PlayService.isplayingAudio);
        assertEquals(R.drawable.ic_play_black, background(pause));
        pause.performClick();
        assertTrue(playing(113, 4));
        assertEquals(R.drawable.ic_pause_black, background(pause));

        // Each finished aya advances one. After aya 5, the last of Al-Falaq, the pager turns to
        // position 0 and An-Naas plays from aya 0.
        finishAya();
        assertTrue(playing(113, 5));
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.ivPlay).getVisibility());
        finishAya();
        idle();
        assertEquals(0, ((ViewPager) reader.findViewById(R.id.titles)).getCurrentItem());
        assertTrue(playing(114, 0));

        reader.findViewById(R.id.btnmultiRepeat).performClick();
        View range = popup();
        range.findViewById(R.id.ok_repeat_aya).performClick();
        // The repeat dialog refuses empty input. The range 2 to 7 is refused as not matching, then
        // 2 to 3 plays 2, 3 and back to 2.
        assertEquals("Nombor Ayat Tidak Boleh Kosong", ShadowToast.getTextOfLatestToast());
        ((EditText) range.findViewById(R.id.editText_repeat1)).setText("2");
        ((EditText) range.findViewById(R.id.editText_repeat2)).setText("7");
        range.findViewById(R.id.ok_repeat_aya).performClick();
        assertEquals("Nombor Ayat Tidak Sesuai", ShadowToast.getTextOfLatestToast());
        ((EditText) range.findViewById(R.id.editText_repeat2)).setText("3");
        range.findViewById(R.id.ok_repeat_aya).performClick();
        assertTrue(playing(114, 2));
        finishAya();
        assertTrue(playing(114, 3));
        finishAya();
        assertTrue(playing(114, 2));

        // Stop ends playback and hides the audio bar.
        reader.findViewById(R.id.btnStop).performClick();
        idle();
        assertFalse(PlayService.isplayingAudio);
        assertEquals(View.GONE, reader.findViewById(R.id.menu_audio_play).getVisibility());
    }

    @Test
    public void fullScreenHidesTheMenusAndBringsThePlayerBackOnExit() throws Exception {
        SurahActivity reader = playingFirstAya();

        // Both the menu button and the player's button enter full screen, and both exits must
        // restore the same state.
        for (int enter : new int[]{R.id.full_screen, R.id.btnfullscreenplay}) {
            reader.findViewById(enter).performClick();
            assertEquals(View.GONE, reader.findViewById(R.id.menu_bottom).getVisibility());
            assertEquals(View.GONE, reader.findViewById(R.id.ln_titlesurah).getVisibility());
            assertEquals(View.VISIBLE, reader.findViewById(R.id.ln_fullscreen).getVisibility());

            reader.findViewById(R.id.btn_fullscreen).performClick();
            assertEquals(View.VISIBLE, reader.findViewById(R.id.ln_titlesurah).getVisibility());
            assertEquals(View.GONE, reader.findViewById(R.id.ln_fullscreen).getVisibility());
            assertEquals(View.VISIBLE, reader.findViewById(R.id.menu_bottom).getVisibility());
            // The audio bar comes back on exit because audio is still playing.
            assertEquals(View.VISIBLE, reader.findViewById(R.id.menu_audio_play).getVisibility());
        }
    }

    @Test
    public void backAsksBeforeLeavingAndExitStopsTheAudio() throws Exception {
        SurahActivity reader = playingFirstAya();

        // Back asks first, and cancelling leaves the reader open with audio still playing.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup().findViewById(R.id.bacaanexit_btncancel).performClick();
        assertFalse(reader.isFinishing());
        assertTrue(PlayService.isplayingAudio);

        reader.findViewById(R.id.btn_surahnavigatebefore).performClick();
        View confirm = popup();
        assertNotNull(confirm.findViewById(R.id.bacaanexit_btnexit));
        // Confirming exit finishes the reader and stops the audio.
        confirm.findViewById(R.id.bacaanexit_btnexit).performClick();
        assertTrue(reader.isFinishing());
        assertFalse(PlayService.isplayingAudio);
    }
}
