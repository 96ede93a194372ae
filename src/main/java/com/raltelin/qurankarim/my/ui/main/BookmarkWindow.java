/*
 * Shows a full-screen popup that saves the current surah and aya as a bookmark in a folder.
 * Existing folders come from FileManager and fill a list; tapping one writes the bookmark there,
 * shows a snackbar and closes the popup. Two panels share the popup, and checkBookmarkFolder picks
 * which one is shown first. OK on the first panel switches to the second, whose OK writes the
 * bookmark under the name typed in the text field. The activity must be a SurahActivity, because
 * every success path casts it to call snackbar_surah.
 */
package com.raltelin.qurankarim.my.ui.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.SurahActivity;
import com.raltelin.qurankarim.my.adapter.BookmarkDirectoryAdapter;
import com.raltelin.qurankarim.my.dto.FolderBookmark;
import com.raltelin.qurankarim.my.lib.FileManager;

import java.util.List;

/**
 * Holds the surah and aya to bookmark, plus the popup, which the click handlers close.
 */
public class BookmarkWindow {
    private Activity activity;
    private int surahId;
    private PopupWindow pw;
    private int ayaId;

    public BookmarkWindow(Activity activity, int surahId, int ayaid) {
        this.activity = activity;
        this.surahId = surahId;
        this.ayaId = ayaid;
    }

    public void showPopup(){
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupViewBookmark = inflater.inflate(R.layout.bookmarkwindow,null);

        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        // A focusable popup receives key input, which the name field needs for typing.
        pw = new PopupWindow(popupViewBookmark,width,height,focusable);
        pw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pw.setOutsideTouchable(false);
        //windows position
        pw.showAtLocation(popupViewBookmark, Gravity.CENTER,0,0);

        pw.showAsDropDown(popupViewBookmark);
        // Each click handler and the panel check create their own FileManager rather than sharing
        // one instance.
        List<FolderBookmark> dataset = new FileManager(activity).getDirectoryBookmark();
        BookmarkDirectoryAdapter rAdapter = new BookmarkDirectoryAdapter(activity,dataset);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        RecyclerView recyclerView = popupViewBookmark.findViewById(R.id.lv_bookmarkrecycleview);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(rAdapter);
        // The item listener receives the folder that was tapped and bookmarks surahId and ayaId
        // into it.
        rAdapter.setOnItemClickListener((view, bookmarkFolder) -> {
            new FileManager(activity).writeBookmark(surahId, ayaId, bookmarkFolder);
            ((SurahActivity) activity).snackbar_surah("Bookmark telah ditambahkan");
            pw.dismiss();
        });
        final LinearLayout ln_bookmark1 = ((LinearLayout) popupViewBookmark.findViewById(R.id.ln_bookmark1));
        final LinearLayout ln_bookmark2 = ((LinearLayout) popupViewBookmark.findViewById(R.id.ln_bookmark2));
        final EditText editText = ((EditText) popupViewBookmark.findViewById(R.id.edit_bookmarkfolder));
        // When checkBookmarkFolder is true the first panel is shown, otherwise the second; exactly
        // one is visible at a time.
        if(new FileManager(activity.getApplicationContext()).checkBookmarkFolder()){
            ln_bookmark1.setVisibility(View.VISIBLE);
            ln_bookmark2.setVisibility(View.GONE);
        }else{
            ln_bookmark1.setVisibility(View.GONE);
            ln_bookmark2.setVisibility(View.VISIBLE);
        }
        //ln_bookmark1
        Button btncancel1 = (Button)popupViewBookmark.findViewById(R.id.bookmark_btncancel1);
        Button btnok1 = (Button)popupViewBookmark.findViewById(R.id.bookmark_btnok1);
        btncancel1.setOnClickListener(v -> pw.dismiss());
        // The first OK only swaps panels and writes nothing.
        btnok1.setOnClickListener(v -> {
            ln_bookmark1.setVisibility(View.GONE);
            ln_bookmark2.setVisibility(View.VISIBLE);
        });
        //ln_bookmark2
        Button btncancel2 = (Button)popupViewBookmark.findViewById(R.id.bookmark_btncancel2);
        Button btnok2 = (Button)popupViewBookmark.findViewById(R.id.bookmark_btnok2);
        btncancel2.setOnClickListener(v -> pw.dismiss());
        btnok2.setOnClickListener(v -> {
            // Empty text is rejected first, so substring(0,1) always has a character to read. For
            // example, " Doa" is rejected because it starts with a space, while "Doa " is
            // accepted. A rejected name leaves the popup open with no message.
            if(!editText.getText().toString().equals("") && !editText.getText().toString().substring(0,1).equals(" ")){
                new FileManager(activity.getApplicationContext()).writeBookmark(surahId,ayaId,editText.getText().toString());
                ((SurahActivity)activity).snackbar_surah("Bookmark telah ditambahkan");
                pw.dismiss();
            }
        });
    }
}
