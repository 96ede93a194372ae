/*
 * Tests the bookmark storage and the bookmarks tab of the main screen under Robolectric. Bookmarks
 * are written through FileManager into one directory per folder, then either read back through
 * FileManager or shown by opening MainActivity on its third tab. The tab tests drive its folder
 * list, bookmark list, long-click popups and snackbars. The bookmark helper renames each freshly
 * written file to a fixed timestamp name, so the newest-first order the tests check does not
 * depend on when they run.
 */
package com.raltelin.qurankarim.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.dto.Bookmark;
import com.raltelin.qurankarim.my.dto.LastRead;
import com.raltelin.qurankarim.my.lib.FileManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class BookmarksTest extends AppTestBase {

    /**
     * Must match the directory FileManager writes to, otherwise listFiles below returns null and
     * the helper fails with a NullPointerException.
     */
    private File folder(String name) {
        return new File(app.getFilesDir(), "data/com.raltelin.qurankarim.my/.bookmark/" + name);
    }

    /** Saves a bookmark, then dates its file (named by the save time, newest last) back. */
    private void bookmark(String folder, int sura, int aya, String savedAt) {
        new FileManager(app).writeBookmark(sura, aya, folder);
        // Takes the greatest file name as the one just written, comparing names as strings, so
        // "bookmark250101000000.txt" beats "bookmark240101000000.txt".
        File newest = null;
        for (File file : folder(folder).listFiles()) {
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) newest = file;
        }
        // renameTo reports failure by returning false, so the assert stops the test here rather
        // than letting a later ordering check fail for an unclear reason.
        assertTrue(newest.renameTo(new File(folder(folder), "bookmark" + savedAt + ".txt")));
    }

    private MainActivity bookmarksTab() {
        // setup() takes the activity through create, start and resume before the tab button is
        // clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.btn_tab3).performClick();
        return main;
    }

    @Test
    public void fileManagerWritesThreeTaggedLinesAndListsNewestFirst() throws Exception {
        FileManager files = new FileManager(app);
        files.writeBookmark(2, 255, "Harian");
        List<String> lines = Files.readAllLines(folder("Harian").listFiles()[0].toPath(), StandardCharsets.UTF_8);
        // Each stored line starts with a one-digit tag: "12" is tag 1 plus sura 2, "2255" is tag 2
        // plus aya 255, and the third line is tag 3 plus the save time.
        assertEquals("12", lines.get(0));
        assertEquals("2255", lines.get(1));
        assertTrue(lines.get(2).matches("3\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));

        // A hand-made file in the same tagged format, holding sura 36, aya 58 and an older save
        // time.
        Files.write(new File(folder("Harian"), "bookmark200101000000.txt").toPath(),
                "136\n258\n301-01-2020 00:00:00\n".getBytes(StandardCharsets.UTF_8));
        List<Bookmark> list = files.getFilefromBookmark("Harian");
        // The fresh bookmark comes first and the older hand-made one second.
        assertEquals(2, list.get(0).getSura());
        // The description is built from the sura name, sura, aya and the juz the aya falls in;
        // 36:58 lies in juz 23.
        assertEquals("QS.Yaasin 36 : Ayat 58  ( Juz 23 )", list.get(1).getDescription());
        // The tag digit is stripped from the stored time.
        assertEquals("01-01-2020 00:00:00", list.get(1).getTglubah());

        // An empty folder yields one placeholder entry with sura 0, not an empty list.
        assertTrue(folder("Kosong").mkdirs());
        List<Bookmark> empty = files.getFilefromBookmark("Kosong");
        assertEquals(1, empty.size());
        assertEquals("Bookmark belum ada", empty.get(0).getDescription());
        assertEquals(0, empty.get(0).getSura());
    }

    @Test
    public void lastReadFallsBackToTheFirstAyaAndSeedsTheFile() {
        // With no last-read file yet, the result falls back to 1:1 with an empty time, and the
        // call writes the file.
        LastRead fresh = new FileManager(app).getLastRead().get(0);
        assertEquals(1, fresh.getSura());
        assertEquals(1, fresh.getAya());
        assertEquals("", fresh.getTglubah());
        // The second call reads the file the first call wrote, so it now carries a time and the
        // last-read description format, which differs from the bookmark one.
        LastRead seeded = new FileManager(app).getLastRead().get(0);
        assertEquals("QS.Al-Fatihah Ayat : 1  | Juz 1", seeded.getDescription());
        assertTrue(seeded.getTglubah().length() > 0);
    }

    @Test
    public void foldersListInNameOrderAndAFolderListsItsBookmarksNewestFirst() {
        // Zikir is written first but lists second, so folders sort by name, not by creation.
        bookmark("Zikir", 1, 1, "240101000000");
        bookmark("Harian", 2, 255, "240101000000");
        // Dated later than 2:255, so it lists first inside Harian.
        bookmark("Harian", 36, 58, "250101000000");
        MainActivity main = bookmarksTab();
        RecyclerView folders = main.findViewById(R.id.lv_bookmarkfolder);
        assertEquals("Harian", text(row(folders, 0), R.id.dirname_bookmarkfolder));
        assertEquals("2 Item", text(row(folders, 0), R.id.dircount_bookmarkfolder));
        assertEquals("Zikir", text(row(folders, 1), R.id.dirname_bookmarkfolder));

        row(folders, 0).performClick();
        assertEquals("Harian", text(main.getWindow().getDecorView(), R.id.txt_bookmarkfolderlist));
        RecyclerView marks = main.findViewById(R.id.lv_bookmarkfolderlist);
        assertEquals("QS.Yaasin 36 : Ayat 58  ( Juz 23 )", text(row(marks, 0), R.id.description_bookmarklist));
        assertTrue(text(row(marks, 0), R.id.update_bookmarklist).startsWith("Disimpan "));
        assertEquals("QS.Al-Baqarah 2 : Ayat 255  ( Juz 3 )", text(row(marks, 1), R.id.description_bookmarklist));

        // Row 1 is 2:255; tapping it starts the reader with sura and aya extras.
        row(marks, 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SurahActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("sura", 0));
        assertEquals(255, intent.getIntExtra("aya", 0));

        // The back button swaps which of the two panels is visible.
        main.findViewById(R.id.btn_backbookmarkfolder).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ln_bookmarkfolder).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ln_bookmarkfolderlist).getVisibility());
    }

    @Test
    public void deletingABookmarkAfterConfirmUpdatesListAndCounts() {
        bookmark("Harian", 2, 255, "240101000000");
        bookmark("Harian", 36, 58, "250101000000");
        MainActivity main = bookmarksTab();
        RecyclerView folders = main.findViewById(R.id.lv_bookmarkfolder);
        row(folders, 0).performClick();
        RecyclerView marks = main.findViewById(R.id.lv_bookmarkfolderlist);

        // Row 0 is 36:58, the newest; a long click opens the delete confirmation.
        row(marks, 0).performLongClick();
        popup().findViewById(R.id.deletebookmark_btnok).performClick();
        assertEquals("Penanda telah dipadamkan", snackbar(main));
        // The list, the header count and the folder row count must all drop from 2 to 1.
        assertEquals(1, marks.getAdapter().getItemCount());
        assertEquals("QS.Al-Baqarah 2 : Ayat 255  ( Juz 3 )", text(row(marks, 0), R.id.description_bookmarklist));
        assertEquals("1 Item", text(main.getWindow().getDecorView(), R.id.dircount_bookmarkfolderlist));
        assertEquals("1 Item", text(row(folders, 0), R.id.dircount_bookmarkfolder));
    }

    @Test
    public void folderPopupRenamesRefusingAnEmptyNameAndDeletesAfterConfirm() {
        bookmark("Harian", 2, 255, "240101000000");
        bookmark("Zikir", 1, 1, "240101000000");
        MainActivity main = bookmarksTab();
        RecyclerView folders = main.findViewById(R.id.lv_bookmarkfolder);

        row(folders, 0).performLongClick();
        assertEquals("Folder Harian", text(popup(), R.id.texttitle_bookmarkfolder));
        // The rename option replaces the first popup, so popup() now returns the rename one,
        // filled with the current name.
        popup().findViewById(R.id.ln_renamebookmarkfolder).performClick();
        View rename = popup();
        EditText name = rename.findViewById(R.id.txt_renamebookmarkfolder);
        assertEquals("Harian", name.getText().toString());
        // An empty name is refused with a snackbar and the popup stays, so the same EditText is
        // reused for the second try.
        name.setText("");
        rename.findViewById(R.id.renamebookmarkfolder_btnok).performClick();
        assertEquals("Nama Folder tidak boleh kosong", snackbar(main));
        name.setText("Yasin");
        rename.findViewById(R.id.renamebookmarkfolder_btnok).performClick();
        assertEquals("Folder Penanda telah diubah", snackbar(main));
        // "Yasin" still sorts before "Zikir", so it stays in row 0.
        assertEquals("Yasin", text(row(folders, 0), R.id.dirname_bookmarkfolder));

        row(folders, 0).performLongClick();
        // The delete option opens a second popup asking for confirmation.
        popup().findViewById(R.id.ln_deletebookmarkfolder).performClick();
        popup().findViewById(R.id.deletebookmarkfolder_btnok).performClick();
        assertEquals("Folder Penanda telah dipadamkan", snackbar(main));
        assertEquals(1, folders.getAdapter().getItemCount());
        assertEquals("Zikir", text(row(folders, 0), R.id.dirname_bookmarkfolder));

        row(folders, 0).performLongClick();
        popup().findViewById(R.id.ln_deletebookmarkfolder).performClick();
        popup().findViewById(R.id.deletebookmarkfolder_btnok).performClick();
        assertEquals("the last folder's row goes too", 0, folders.getAdapter().getItemCount());
    }
}
