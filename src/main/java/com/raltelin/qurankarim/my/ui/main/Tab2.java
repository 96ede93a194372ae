/*
 * Fragment that lists the juz from ReadJsonJuzList in a RecyclerView. A tap opens SurahActivity at
 * a surah and aya, passed under the keys "sura" and "aya". onAttach stores the activity that
 * onActivityCreated then uses to build the adapter and find the list. onResume reloads and swaps
 * the data in the existing adapter.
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
import com.raltelin.qurankarim.my.adapter.JuzMenuListAdapter;
import com.raltelin.qurankarim.my.dto.JuzList;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.readjson.ReadJsonJuzList;

import java.util.List;

public class Tab2 extends Fragment {
    private ReadJsonJuzList jsf;
    private List<JuzList> mJuzList;
    private Activity mActivity;
    private JuzMenuListAdapter adapter;
    public CustomLayoutManager linearLayoutManager;
    private RecyclerView mRecyclerView;

    public Tab2() {
        super();
    }

    /**
     * Only inflates the layout; the list is built after the activity is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tab2, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        jsf = new ReadJsonJuzList(mActivity);
        mJuzList = jsf.ReadPostExecute();
        adapter = new JuzMenuListAdapter(mJuzList, mActivity);
        linearLayoutManager = new CustomLayoutManager(mActivity);
        // The view is looked up on the activity, so the id must be unique in the activity's
        // layout.
        mRecyclerView = mActivity.findViewById(R.id.lv_juzlist);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mRecyclerView.setAdapter(adapter);
        // The listener gets both a surah and an aya index, so the reader can open at a position
        // inside the surah. Unlike the surah tab, playing audio is not stopped here.
        adapter.setOnItemClickListener((view, surahIndex, ayaIndex) -> {
            Intent intent = new Intent(mActivity, SurahActivity.class);
            Bundle b = new Bundle();
            b.putInt("sura", surahIndex);
            b.putInt("aya", ayaIndex);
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
        // Detaches the adapter before the view is destroyed.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Depends on jsf and adapter already being set by onActivityCreated, which runs earlier in
        // the lifecycle.
        mJuzList = jsf.ReadPostExecute();
        adapter.swap(mJuzList);
    }
}
