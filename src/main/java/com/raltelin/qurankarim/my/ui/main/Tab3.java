/*
 * Shows bookmark folders in one list and, once a folder is opened, the bookmarks inside it in a
 * second list, switching between two layouts by visibility. Folders and bookmark files are read
 * from FileManager each time they are needed. The folder adapter's swap is called after every
 * rename, delete and resume so the list follows the stored data. A folder click carries a mode:
 * mode 1 opens a popup to rename or delete the folder, and any other mode opens its bookmark list.
 * The clicked folder's name and position are kept in fields so later popups, resume and item
 * counts all refer to that folder.
 */
package com.raltelin.qurankarim.my.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.SurahActivity;
import com.raltelin.qurankarim.my.adapter.BookmarkFolderAdapter;
import com.raltelin.qurankarim.my.adapter.BookmarkListFileAdapter;
import com.raltelin.qurankarim.my.dto.Bookmark;
import com.raltelin.qurankarim.my.dto.FolderBookmark;
import com.raltelin.qurankarim.my.interfaces.Tab3FragmentInterface;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.FileManager;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Tab3 extends Fragment implements Tab3FragmentInterface {

    private RecyclerView mRecyclerView1;
    private RecyclerView mRecyclerView2;
    private BookmarkFolderAdapter adapterfolder;
    private BookmarkListFileAdapter adapterlistfile;
    /**
     * Latest folder list from FileManager; each refresh replaces the whole list and hands it to
     * the adapter through swap.
     */
    private List<FolderBookmark> mBookmarfolder;
    private List<Bookmark> mBookmarfilelist;
    /**
     * The code always flips these two layouts in opposite directions; onResume and
     * backbtnBookmarkFolder read their visibility to tell which list is on screen.
     */
    LinearLayout ln_bookmarkfolder, ln_bookmarkfolderlist;
    TextView txtitemfoldername;
    /**
     * formatdirectotoryitems is a resource format string filled with a folder's item count;
     * pfilename is the name from the last folder click, reused by rename, delete and every
     * bookmark-list reload.
     */
    String formatdirectotoryitems, pfilename;
    /**
     * Adapter position of the last clicked folder, used to read its display name and item count,
     * so it relies on the folder order being the same at click time and at use.
     */
    int bposition;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set in onAttach, which runs before onActivityCreated, so every view lookup and FileManager
     * below can use it.
     */
    private Activity mActivity;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are found through the activity rather than the fragment's own view, so these ids
        // must be unique in the whole activity hierarchy.
        txtitemfoldername = mActivity.findViewById(R.id.dircount_bookmarkfolderlist);
        formatdirectotoryitems = mActivity.getResources().getString(R.string.directoryitems);
        coordinatorLayout = mActivity.findViewById(R.id.quran_content);
        ln_bookmarkfolder = mActivity.findViewById(R.id.ln_bookmarkfolder);
        ln_bookmarkfolderlist = mActivity.findViewById(R.id.ln_bookmarkfolderlist);
        ln_bookmarkfolder.setVisibility(View.VISIBLE);

        mBookmarfolder = (new FileManager(mActivity)).getDirectoryBookmark();
        adapterfolder = new BookmarkFolderAdapter(mActivity, mBookmarfolder);
        RecyclerView.LayoutManager mLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView1 = mActivity.findViewById(R.id.lv_bookmarkfolder);
        mRecyclerView1.setLayoutManager(mLayoutManager);
        mRecyclerView1.setAdapter(adapterfolder);
        // The clicked name and position are stored before branching because the nested popup and
        // list listeners created below read these fields later, not the lambda arguments.
        adapterfolder.setOnItemClickListener((view, position, filename, mode) -> {
            pfilename = filename;
            bposition = position;
            if (mode == 1) {
                // Mode 1: a full-screen transparent popup offering rename, delete or cancel for
                // the clicked folder.
                View popupView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_bookmarkfolder, null);
                PopupWindow popupWindow = new PopupWindow(
                        popupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                popupWindow.showAsDropDown(popupView);

                TextView texttitle_bookmarkfolder = popupView.findViewById(R.id.texttitle_bookmarkfolder);
                // The title is the R.string.title_popupfolder format filled with the name the
                // adapter reports at bposition.
                texttitle_bookmarkfolder.setText(String.format(
                        mActivity.getResources().getString(R.string.title_popupfolder), adapterfolder.getFoldername(bposition)));
                LinearLayout ln_renamebookmarkfolder = popupView.findViewById(R.id.ln_renamebookmarkfolder);
                // Rename closes the menu first, then opens a focusable popup (fourth constructor
                // argument true) so its EditText can take keyboard input.
                ln_renamebookmarkfolder.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    View renamePopupView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_rename_bookmarkfolder, null);
                    final PopupWindow rpopupWindow = new PopupWindow(
                            renamePopupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                    rpopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    rpopupWindow.setOutsideTouchable(true);
                    rpopupWindow.showAtLocation(renamePopupView, Gravity.CENTER, 0, 0);
                    rpopupWindow.showAsDropDown(renamePopupView);

                    final EditText txt_renamebookmarkfolder = renamePopupView.findViewById(R.id.txt_renamebookmarkfolder);
                    txt_renamebookmarkfolder.setText(adapterfolder.getFoldername(bposition));
                    Button renamebookmarkfolder_btnok = renamePopupView.findViewById(R.id.renamebookmarkfolder_btnok);
                    Button renamebookmarkfolder_btncancel = renamePopupView.findViewById(R.id.renamebookmarkfolder_btncancel);
                    renamebookmarkfolder_btncancel.setOnClickListener(v2 -> rpopupWindow.dismiss());
                    renamebookmarkfolder_btnok.setOnClickListener(v2 -> {
                        // An empty name only shows a snackbar and leaves the popup open; if
                        // renameBookmarkFolder returns false nothing happens and the popup also
                        // stays open.
                        if(!String.valueOf(txt_renamebookmarkfolder.getText()).isEmpty()) {
                            if (new FileManager(mActivity).renameBookmarkFolder(pfilename, String.valueOf(txt_renamebookmarkfolder.getText()))) {
                                rpopupWindow.dismiss();
                                Snackbar.make(coordinatorLayout, "Folder Penanda telah diubah" , Snackbar.LENGTH_LONG).show();
                                // Reloads the folders from storage after the rename so names and
                                // positions in the adapter match the renamed folder.
                                mBookmarfolder = (new FileManager(mActivity)).getDirectoryBookmark();
                                adapterfolder.swap(mBookmarfolder);
                            }
                        } else {
                            Snackbar.make(coordinatorLayout, "Nama Folder tidak boleh kosong" , Snackbar.LENGTH_LONG).show();
                        }
                    });
                });
                LinearLayout ln_deletebookmarkfolder = popupView.findViewById(R.id.ln_deletebookmarkfolder);
                ln_deletebookmarkfolder.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    View deletePopupView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_delete_bookmarkfolder, null);
                    final PopupWindow dpopupWindow = new PopupWindow(
                            deletePopupView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                    dpopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dpopupWindow.setOutsideTouchable(true);
                    dpopupWindow.showAtLocation(deletePopupView, Gravity.CENTER, 0, 0);
                    dpopupWindow.showAsDropDown(deletePopupView);

                    Button deletebookmarkfolder_btnok = deletePopupView.findViewById(R.id.deletebookmarkfolder_btnok);
                    Button deletebookmarkfolder_btncancel = deletePopupView.findViewById(R.id.deletebookmarkfolder_btncancel);
                    deletebookmarkfolder_btncancel.setOnClickListener(v2 -> dpopupWindow.dismiss());
                    // The return of deleteBookmarkFolder is not read: the popup closes, the
                    // snackbar shows and the folder list reloads in every case.
                    deletebookmarkfolder_btnok.setOnClickListener(v2 -> {
                        (new FileManager(mActivity)).deleteBookmarkFolder(pfilename);
                        dpopupWindow.dismiss();
                        Snackbar.make(coordinatorLayout, "Folder Penanda telah dipadamkan" , Snackbar.LENGTH_LONG).show();
                        mBookmarfolder = (new FileManager(mActivity)).getDirectoryBookmark();
                        adapterfolder.swap(mBookmarfolder);
                    });
                });
                LinearLayout ln_cancelbookmarkfolder = popupView.findViewById(R.id.ln_cancelbookmarkfolder);
                ln_cancelbookmarkfolder.setOnClickListener(v -> popupWindow.dismiss());
            } else {
                // Any other mode opens the folder: the folder layout is hidden, the bookmark
                // layout shown and titled with the folder name.
                ln_bookmarkfolder.setVisibility(View.GONE);
                ln_bookmarkfolderlist.setVisibility(View.VISIBLE);
                TextView txt_bookmarkfolderlist = mActivity.findViewById(R.id.txt_bookmarkfolderlist);
                txt_bookmarkfolderlist.setText(pfilename);
                // The item-count label is the format string filled with getitemfiles for the
                // clicked folder position.
                txtitemfoldername.setText(String.format(formatdirectotoryitems, adapterfolder.getitemfiles(bposition)));
                LinearLayout btn_backbookmarkfolder = mActivity.findViewById(R.id.btn_backbookmarkfolder);
                // The back button restores the folder layout; its listener is set again each time
                // a folder is opened.
                btn_backbookmarkfolder.setOnClickListener(v -> { ln_bookmarkfolder.setVisibility(View.VISIBLE);
                    ln_bookmarkfolderlist.setVisibility(View.GONE); });
                // A new adapter and layout manager are built on every folder open and replace the
                // previous ones on the same RecyclerView.
                mBookmarfilelist = (new FileManager(mActivity)).getFilefromBookmark(pfilename);
                adapterlistfile = new BookmarkListFileAdapter(mActivity, mBookmarfilelist);
                RecyclerView.LayoutManager layout2Manager = new CustomLayoutManager(mActivity);
                mRecyclerView2 = mActivity.findViewById(R.id.lv_bookmarkfolderlist);
                mRecyclerView2.setLayoutManager(layout2Manager);
                mRecyclerView2.setAdapter(adapterlistfile);
                // Sura and aya come from the bookmark adapter at the clicked position; mode 0
                // opens the verse, any other mode asks to delete the bookmark.
                adapterlistfile.setOnItemClickListener((view2, position1, filename1, mode1) -> {
                    int sura = adapterlistfile.getSura(position1);
                    int aya = adapterlistfile.getAya(position1);
                    if(mode1 == 0) {
                        // Running audio is stopped before SurahActivity starts; the verse is
                        // passed under the bundle keys "sura" and "aya".
                        if (PlayService.isplayingAudio) PlayService.stopAudio();
                        Intent intent = new Intent(mActivity, SurahActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("sura", sura);
                        b.putInt("aya", aya);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else {
                        View popupView2 = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_delete_bookmark, null);
                        PopupWindow popupWindow2 = new PopupWindow(
                                popupView2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                        popupWindow2.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        popupWindow2.setOutsideTouchable(true);
                        popupWindow2.showAtLocation(popupView2, Gravity.CENTER, 0, 0);
                        popupWindow2.showAsDropDown(popupView2);

                        Button btnok = popupView2.findViewById(R.id.deletebookmark_btnok);
                        Button btncancel = popupView2.findViewById(R.id.deletebookmark_btncancel);
                        btncancel.setOnClickListener(v -> popupWindow2.dismiss());
                        btnok.setOnClickListener(v -> {
                            // The bookmark name from the adapter is used directly as a file path;
                            // a failed forceDelete is only printed, and the UI still reports the
                            // deletion and reloads.
                            File file = new File(filename1);
                            try {
                                FileUtils.forceDelete(file);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            popupWindow2.dismiss();
                            Snackbar.make(coordinatorLayout, "Penanda telah dipadamkan", Snackbar.LENGTH_LONG).show();
                            // Both lists reload: the folder list because its item counts change,
                            // the bookmark list to drop the deleted file; the count label is then
                            // read from the refreshed folder adapter.
                            mBookmarfolder = (new FileManager(mActivity)).getDirectoryBookmark();
                            adapterfolder.swap(mBookmarfolder);
                            mBookmarfilelist = (new FileManager(mActivity)).getFilefromBookmark(pfilename);
                            adapterlistfile.swap(mBookmarfilelist);
                            txtitemfoldername.setText(String.format(formatdirectotoryitems, adapterfolder.getitemfiles(bposition)));
                        });
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, otherwise this cast throws ClassCastException.
        this.mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView release it when the view is torn down; only
        // the folder list is detached here.
        mRecyclerView1.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the folders on every resume so changes made while the fragment was paused
        // appear.
        mBookmarfolder = (new FileManager(mActivity)).getDirectoryBookmark();
        adapterfolder.swap(mBookmarfolder);
        // The folder layout is GONE only after a folder was opened, which also created
        // adapterlistfile, so the bookmark list and its count are reloaded for pfilename.
        if(ln_bookmarkfolder.getVisibility() == View.GONE) {
            txtitemfoldername.setText(String.format(formatdirectotoryitems, adapterfolder.getitemfiles(bposition)));
            mBookmarfilelist = (new FileManager(mActivity)).getFilefromBookmark(pfilename);
            adapterlistfile.swap(mBookmarfilelist);
        }
    }

    /**
     * Returns true when it consumed a back press by closing the open bookmark list, false when the
     * folder list was already showing so the caller handles the press.
     */
    public boolean backbtnBookmarkFolder(){
        if(ln_bookmarkfolderlist.getVisibility() == View.VISIBLE) {
            ln_bookmarkfolder.setVisibility(View.VISIBLE);
            ln_bookmarkfolderlist.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
