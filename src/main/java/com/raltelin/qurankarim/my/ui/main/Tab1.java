/*
 * Fragment that lists every surah from ReadJsonSurahList in a RecyclerView and opens SurahActivity
 * for the one tapped. onAttach must store the activity before onActivityCreated builds the list,
 * adapter and listener, and onResume then reloads the data into that same adapter.
 */
package com.raltelin.qurankarim.my.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.SurahActivity;
import com.raltelin.qurankarim.my.adapter.SurahMenuListAdapter;
import com.raltelin.qurankarim.my.dto.SurahList;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.readjson.ReadJsonSurahList;

import java.util.List;

/* list all surah */
public class Tab1 extends Fragment {
    private Activity mActivity;
    private List<SurahList> mSurahList;
    private SurahMenuListAdapter adapter;
    public CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;
    private ReadJsonSurahList jsf;

    public Tab1() {
        super();
    }

    /**
     * Only inflates the layout; the list is wired up later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tab1, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        jsf = new ReadJsonSurahList(mActivity);
        mSurahList = jsf.ReadPostExecute();
        adapter = new SurahMenuListAdapter(mSurahList, mActivity);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        // The list is found through the activity, which works because the fragment's view is
        // already in the activity's hierarchy by now.
        mRecyclerView = mActivity.findViewById(R.id.lv_surahlist);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.setAdapter(adapter);
        // Any audio playing through PlayService is stopped before the reader opens, and the surah
        // index travels under the key "postab_sura".
        adapter.setOnItemClickListener((view, surahIndex) -> {
            if (PlayService.isplayingAudio) {
                PlayService.stopAudio();
            }
            Intent intent = new Intent(mActivity, SurahActivity.class);
            Bundle b = new Bundle();
            b.putInt("postab_sura", surahIndex);
            intent.putExtras(b);
            startActivity(intent);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (Activity) context;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter so the view no longer holds it before teardown.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on jsf and adapter from onActivityCreated, which runs before onResume; the list
        // is re-read and swapped in each time the tab resumes.
        mSurahList = jsf.ReadPostExecute();
        adapter.swap(mSurahList);
    }
}
