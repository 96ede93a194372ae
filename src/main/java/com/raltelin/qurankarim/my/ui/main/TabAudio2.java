/*
 * Shows the downloaded audio entries in a checkable list and deletes the checked ones after the
 * user confirms in a popup. The list comes from ReadJsonDownloadList and is shown through
 * AudioMangerDeleteAdapter. The item check and uncheck callbacks keep lstChk holding the selected
 * sura numbers as strings. deleteFilePartial, reached through DeletePartial_Interface, opens the
 * confirmation popup: confirming deletes each listed sura through LocalAudioManager, and
 * cancelling clears the selection. After either choice the list is reread and swapped into the
 * adapter. onAttach must run before onActivityCreated, because the latter uses the stored
 * activity.
 */
package com.raltelin.qurankarim.my.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.AudioActivity;
import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.adapter.AudioMangerDeleteAdapter;
import com.raltelin.qurankarim.my.dto.DownloadList;
import com.raltelin.qurankarim.my.interfaces.DeletePartial_Interface;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.LocalAudioManager;
import com.raltelin.qurankarim.my.readjson.ReadJsonDownloadList;

import java.util.ArrayList;
import java.util.List;

public class TabAudio2 extends Fragment implements DeletePartial_Interface {
    private RecyclerView mRecyclerView;
    private Activity mActivity;
    private List<DownloadList> mDownloadList;
    private ReadJsonDownloadList jsf;
    private AudioMangerDeleteAdapter adapter;
    /**
     * Holds the selected sura numbers as strings and is passed to the adapter by reference. It is
     * cleared after every reload.
     */
    private ArrayList<String> lstChk= new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tabaudio2,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onAttach, so mActivity is already set. The jsf reader created here is
        // reused by onResume and by the refresh and delete paths.
        jsf = new ReadJsonDownloadList(mActivity);
        mDownloadList = jsf.ReadPostExecute();
        adapter = new AudioMangerDeleteAdapter(mDownloadList, lstChk, mActivity);
        CustomLayoutManager customLayoutManager = new CustomLayoutManager(mActivity);
        mRecyclerView = mActivity.findViewById(R.id.lv_audiolist2);
        mRecyclerView.setLayoutManager(customLayoutManager);
        mRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AudioMangerDeleteAdapter.OnItemClickListener() {
            @Override
            public void onItemCheck(int position) {
                // Nothing checks for duplicates. If the same sura is added twice, one uncheck
                // removes only one copy, because ArrayList.remove by object drops the first match.
                lstChk.add(String.valueOf(adapter.getSura(position)));
            }

            @Override
            public void onItemUncheck(int position) {
                lstChk.remove(String.valueOf(adapter.getSura(position)));
            }
        });
    }

    private int listcount(){
        return lstChk.size();
    }

    @Override
    public void deleteFilePartial() {
        // With an empty selection no popup is opened, so cancel and confirm are never offered.
        if (listcount()==0){
            //do nothing
        }else {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            View view= inflater.inflate(R.layout.popup_deletefile, null);
            final PopupWindow popupwindow_obj = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popupwindow_obj.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupwindow_obj.setOutsideTouchable(true);
            popupwindow_obj.showAtLocation(view, Gravity.CENTER, 0, 0);
            popupwindow_obj.showAsDropDown(view);

            Button delete_ok = view.findViewById(R.id.delete_btnok);
            Button delete_cancel = view.findViewById(R.id.delete_btncancel);

            // Confirm deletes the selected files and reloads the list before dismissing the popup
            // and reporting completion.
            delete_ok.setOnClickListener(v -> {
                notAllDeleteFile();
                popupwindow_obj.dismiss();
                ((AudioActivity)mActivity).snackbar_audio("proses delete telah selesai");
            });

            delete_cancel.setOnClickListener(v -> {
                // Cancel drops the selection and reloads the list without deleting anything.
                refreshFile();
                ((AudioActivity)mActivity).snackbar_audio("Proses delete dibatalkan");
                popupwindow_obj.dismiss();
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the RecyclerView release it when the view is destroyed but
        // the fragment instance lives on.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the fragment starts with no selection and a fresh read, so files changed
        // elsewhere show up.
        lstChk.clear();
        mDownloadList = jsf.ReadPostExecute();
        adapter.swap(mDownloadList);
    }

    @Override
    public void refreshFile() {
        // With nothing selected there is nothing to undo, so the reload is skipped.
        if (!lstChk.isEmpty()) {
            lstChk.clear();
            mDownloadList = jsf.ReadPostExecute();
            adapter.swap(mDownloadList);
        }
    }

    //we do delete some files
    private void notAllDeleteFile(){
        if (!lstChk.isEmpty()) {
            for (String temp : lstChk) {
                LocalAudioManager localAudioManager = new LocalAudioManager(mActivity);
                // Each entry was built from an int sura number, so parsing it back succeeds. For
                // example, "2" deletes the file for sura 2.
                localAudioManager.deleteFile(Integer.parseInt(temp));
            }
            // The list is cleared after the loop rather than inside it, which avoids modifying
            // lstChk while iterating over it.
            lstChk.clear();
            mDownloadList = jsf.ReadPostExecute();
            adapter.swap(mDownloadList);
        }
    }
}
