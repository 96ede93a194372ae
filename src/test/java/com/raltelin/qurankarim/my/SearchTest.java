/*
 * Exercises the search feature under Robolectric: queries typed into the search box, the per-surah
 * result list, the per-verse list inside a surah, the search-category dialog, the stored search
 * history and the separate surah-name search on SurahViewActivity. Each test builds a fresh
 * SearchActivity with open(). It then checks the outcome through views, toasts, dialogs and the
 * history list that SettingService reads back. The helpers type() and list() read the field set by
 * open(), so open() must run first in every test that uses them.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.dto.SearchChildWord;
import com.raltelin.qurankarim.my.dto.SearchMainWord;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.readjson.ReadJsonChildSearchWord;
import com.raltelin.qurankarim.my.readjson.ReadJsonMainSearchWord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import islam.adhanalarm.source.praytime.Preferences;

public class SearchTest extends AppTestBase {

    /**
     * Set only by open(); type() and list() dereference it, so calling them before open() ends in
     * a NullPointerException.
     */
    private SearchActivity search;

    private SearchActivity open() {
        // setup() drives the activity through create, start and resume, so its views are inflated
        // before any findViewById below.
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        return search;
    }

    /**
     * Fires IME_ACTION_SEARCH on the box, the path a keyboard search key takes, then lets queued
     * work run so the results are in place before the caller asserts.
     */
    private void type(String query) {
        EditText box = search.findViewById(R.id.edit_search);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private RecyclerView list(int id) {
        return search.findViewById(id);
    }

    /**
     * Returns whichever dialog was shown last, so after a click that opens a new dialog this
     * refers to that new one.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void wordSearchListsEachSurahWithItsVerseCountOrSaysWhyNot() {
        open();
        assertEquals("Muhammad Basmeih", ((TextView) search.findViewById(R.id.txt_penerjemah)).getText().toString());
        // A query of spaces only is refused like an empty one, so the text must be trimmed before
        // the emptiness check.
        type("   ");
        assertEquals("Data Pencarian Tidak boleh kosong", ShadowToast.getTextOfLatestToast());
        type("zzz");
        assertEquals("Hasil Pencarian tidak ditemukan", ShadowToast.getTextOfLatestToast());
        // Neither the refused query nor the unmatched one reached the history store.
        assertEquals(0, new SettingService(app).readHistoryToArray().size());

        type("lembu");
        assertEquals(View.VISIBLE, search.findViewById(R.id.ln_searchlist).getVisibility());
        RecyclerView results = list(R.id.lv_searchlist);
        // The translator label and the result list must both be on screen together once results
        // are shown.
        assertTrue(onScreen(search.findViewById(R.id.txt_penerjemah)) && onScreen(results));
        assertTrue("the box can be cleared", onScreen(search.findViewById(R.id.search_word)));
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("QS.Al-Baqarah ( 2 )", text(row(results, 0), R.id.surahname_searchwordmain));
        // The surah's count shown here matches the 286 rows its verse list holds in the next test.
        assertEquals("286 Ayat", text(row(results, 0), R.id.ayacount_searchwordmain));
    }

    @Test
    public void aSurahResultListsItsVersesWithTheQueryMarkedAndOpensTheReader() {
        open();
        type("lembu");
        // Tapping a surah row swaps the surah list for the verse list of that surah.
        row(list(R.id.lv_searchlist), 0).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.ln_searchlistchild).getVisibility());
        RecyclerView verses = list(R.id.lv_searchlistchild);
        assertTrue(onScreen(verses));
        assertEquals(286, verses.getAdapter().getItemCount());
        View third = row(verses, 2);
        assertEquals("QS.Al-Baqarah 2 : 3 ( Juz 1 )", text(third, R.id.ayasura_searchlist_child));
        Spanned translation = (Spanned) ((TextView) third.findViewById(R.id.description_searclist_child)).getText();
        // The query was lower-case "lembu" but the marked text is "Lembu", so matching ignores
        // case while the span keeps the verse's own spelling.
        BackgroundColorSpan mark = translation.getSpans(0, translation.length(), BackgroundColorSpan.class)[0];
        assertEquals("Lembu", translation.subSequence(translation.getSpanStart(mark), translation.getSpanEnd(mark)).toString());

        // The on-screen back button and the hardware back key must both return from the verse list
        // to the surah list.
        search.findViewById(R.id.btn_backsearchchild).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.ln_searchlist).getVisibility());
        row(list(R.id.lv_searchlist), 0).performClick();
        search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, search.findViewById(R.id.ln_searchlist).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.ln_searchlistchild).getVisibility());

        row(list(R.id.lv_searchlist), 0).performClick();
        // The verse list has no header row, so row 2 is verse 3; the reader is opened with sura 2
        // and aya 3 taken from that row.
        row(list(R.id.lv_searchlistchild), 2).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(SurahActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("sura", 0));
        assertEquals(3, intent.getIntExtra("aya", 0));
    }

    @Test
    public void theCategoryPopupSwitchesBetweenWholeWordsAndWordStarts() {
        open();
        EditText box = search.findViewById(R.id.edit_search);
        // The hint's bracketed prefix names the active category, and Specific is the default.
        assertEquals("[Specific] Taip kata kunci carian", box.getHint().toString());
        // The fragment "etina", part of the word "betina", finds nothing in Specific mode.
        type("etina");
        assertEquals("Hasil Pencarian tidak ditemukan", ShadowToast.getTextOfLatestToast());

        search.findViewById(R.id.search_category).performClick();
        assertEquals("Spesifik", ((TextView) dialog().findViewById(R.id.text_searchcategory)).getText().toString());
        // Picking an option only changes the label inside the dialog; the category takes effect
        // when btnLanjut is pressed, as the changed hint shows.
        dialog().findViewById(R.id.option1searchcategory).performClick();
        assertEquals("Semua Kata", ((TextView) dialog().findViewById(R.id.text_searchcategory)).getText().toString());
        dialog().findViewById(R.id.btnLanjut_searchcategory).performClick();
        assertEquals("[All Words] Taip kata kunci carian", box.getHint().toString());
        type("etina");
        // After switching to All Words, the same fragment now matches one surah.
        assertEquals(1, list(R.id.lv_searchlist).getAdapter().getItemCount());
    }

    @Test
    public void historyKeepsTypedSearchesNewestFirstRerunsDeletesAndClears() {
        open();
        type("lembu");
        // Tapping search_word after a search clears the box and brings up the history panel
        // instead of results.
        search.findViewById(R.id.search_word).performClick();
        type("betina");
        search.findViewById(R.id.search_word).performClick();
        assertEquals("", ((EditText) search.findViewById(R.id.edit_search)).getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.ln_historyhead).getVisibility());
        RecyclerView history = list(R.id.lv_historylist);
        assertTrue(onScreen(history));
        // History is listed newest first: "betina" was typed last and sits above "lembu".
        assertEquals("betina", text(row(history, 0), R.id.history_text));
        assertEquals("lembu", text(row(history, 1), R.id.history_text));

        // Rerunning a search from history does not add a duplicate entry; the stored count stays
        // at 2.
        row(history, 1).performClick();
        assertEquals(1, list(R.id.lv_searchlist).getAdapter().getItemCount());
        assertEquals(2, new SettingService(app).readHistoryToArray().size());
        search.findViewById(R.id.search_word).performClick();

        // A long press asks for confirmation and removes only that entry, so "lembu" moves up to
        // row 0.
        row(list(R.id.lv_historylist), 0).performLongClick();
        dialog().findViewById(R.id.history_btnok).performClick();
        assertEquals("lembu", text(row(list(R.id.lv_historylist), 0), R.id.history_text));
        assertEquals(1, new SettingService(app).readHistoryToArray().size());

        // Delete-all needs its own confirmation, then empties the store and hides the history
        // header.
        search.findViewById(R.id.deleteall_btnhistory).performClick();
        dialog().findViewById(R.id.historyall_btnok).performClick();
        assertEquals(0, new SettingService(app).readHistoryToArray().size());
        assertEquals(View.GONE, search.findViewById(R.id.ln_historyhead).getVisibility());
    }

    @Test
    public void deleteAllEmptiesTheHistoryWithExternalStorageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder an install before API 29 kept its files in.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "data/com.raltelin.qurankarim.my").mkdirs());
        open();
        type("lembu");
        search.findViewById(R.id.search_word).performClick();
        search.findViewById(R.id.deleteall_btnhistory).performClick();
        dialog().findViewById(R.id.historyall_btnok).performClick();
        assertEquals(0, new SettingService(app).readHistoryToArray().size());
        // Reopening the history panel after delete-all still leaves the header hidden, because no
        // entries are left.
        search.findViewById(R.id.search_word).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.ln_historyhead).getVisibility());
    }

    @Test
    public void matchingCountsEachVerseOnceStripsLeadingSpacesAndReadsTheChosenTranslation() {
        open();
        // Every one of the 114 surahs contains "a". Al-Fatihah reports 7, its verse count, so a
        // verse with many matches is counted once.
        List<SearchMainWord> surahs = new ReadJsonMainSearchWord(search).ReadPostExecute("a");
        assertEquals(114, surahs.size());
        assertEquals(7, surahs.get(0).getCount());
        // Typed with two leading spaces, the query is stored as "lembu" with the spaces stripped.
        type("  lembu");
        assertEquals("lembu", new SettingService(app).readHistoryToArray().get(0));

        // "tafsir" has no match in the default translation. After setArtiIndex(1), newly built
        // readers search the other translation and find it in every surah.
        assertEquals(0, new ReadJsonMainSearchWord(search).ReadPostExecute("tafsir").size());
        Preferences.getInstance(app).setArtiIndex(1);
        assertEquals(114, new ReadJsonMainSearchWord(search).ReadPostExecute("tafsir").size());
        List<SearchChildWord> verses = new ReadJsonChildSearchWord(search).ReadPostExecute(1, "tafsir");
        // The verse reader returns all 7 verses of surah 1 in order, from sura 1 at index 0 to aya
        // 7 at index 6.
        assertEquals(7, verses.size());
        assertEquals(1, verses.get(0).getSura());
        assertEquals(7, verses.get(6).getAya());
    }

    @Test
    public void surahSearchListsMatchingNamesAndOpensTheReader() {
        SurahViewActivity view = Robolectric.buildActivity(SurahViewActivity.class).setup().get();
        EditText box = view.findViewById(R.id.edit_searchview);
        TextView result = view.findViewById(R.id.text_searchviewresult);
        // In the surah-name search, a blank query is refused with a toast.
        box.setText(" ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Carian Surah Tidak boleh kosong", ShadowToast.getTextOfLatestToast());
        box.setText("xyz");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A name that matches nothing is reported in the result text view rather than in a toast.
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals("Surah tidak ditemukan", result.getText().toString());

        box.setText("naas");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView list = view.findViewById(R.id.lv_searchviewlist);
        // The lower-case "naas" matches "An-Naas" and nothing else.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("An-Naas", text(row(list, 0), R.id.suraname_searchsurahlist));
        row(list, 0).performClick();
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertEquals(SurahActivity.class.getName(), intent.getComponent().getClassName());
        // The reader gets the zero-based surah position, so surah 114 arrives as 113 under
        // "postab_sura", not as a "sura" number.
        assertEquals(113, intent.getIntExtra("postab_sura", -1));
    }
}
