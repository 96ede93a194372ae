/*
 * Lets the user search surahs by name and shows the matches in a list, after applying the theme
 * stored in Preferences. onCreate sets the theme before the layout is inflated, then wires the
 * search field's IME search action to ReadJsonSearchSurahList.ReadPostExecute. A non-empty result
 * gets a fresh SurahSearchListAdapter on the RecyclerView. An empty result hides the list and
 * shows a message in its place. The adapter field stays null until the first non-empty search, and
 * onDestroy uses that to decide whether to detach it.
 */
package com.raltelin.qurankarim.my;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.adapter.SurahSearchListAdapter;
import com.raltelin.qurankarim.my.dto.SurahList;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.readjson.ReadJsonSearchSurahList;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.List;

public class SurahViewActivity extends AppCompatActivity {
    /**
     * Result of the latest search. Each search replaces it, and it is handed to the adapter as
     * built.
     */
    List<SurahList> mSearchList;
    /**
     * Null until a search returns at least one surah. A new instance replaces it on each such
     * search.
     */
    SurahSearchListAdapter adapter;
    /**
     * Created once in onCreate and reused for every search.
     */
    ReadJsonSearchSurahList rjw;
    RecyclerView mRecyclerView;
    CustomLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and night mode must be set before super.onCreate and setContentView, or the
        // inflated views would use the manifest theme. setDefaultNightMode applies to the whole
        // app, not only this activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        final int theme = Preferences.getInstance(this).getStyleTheme();
        switch(theme) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.GreenAppTheme); break;
            case 15:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeNord); break;
            case 16:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDark); break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.AppTheme); break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surah_view);
        // setNavigationBarColor exists only from API 21, so older devices keep their default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(0xFF000000);
        }
        EditText searchText =  findViewById(R.id.edit_searchview);
        TextView textresult = findViewById(R.id.text_searchviewresult);
        textresult.setVisibility(View.GONE);
        rjw = new ReadJsonSearchSurahList(this);
        linearLayoutManager = new CustomLayoutManager (this);
        mRecyclerView = findViewById(R.id.lv_searchviewlist);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Returns true only for the IME search action, which consumes it. Any other action returns
        // false so the default editor handling still runs.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String text = String.valueOf(searchText.getText());
                // Leading whitespace is removed first, so input of only spaces becomes empty and
                // takes the toast branch instead of being searched.
                text = text.replaceAll("^\\s+","");
                if(!text.isEmpty()) {
                    // Trailing whitespace is dropped only now, so "  al  " is searched as "al".
                    text = text.trim();
                    mSearchList = rjw.ReadPostExecute(text);
                    // On no match the list is hidden rather than emptied, and the earlier adapter
                    // stays attached.
                    if(mSearchList.isEmpty()) {
                        textresult.setText(R.string.searchresult);
                        textresult.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        adapter = new SurahSearchListAdapter(SurahViewActivity.this, mSearchList);
                        mRecyclerView.setAdapter(adapter);
                        textresult.setText("");
                        textresult.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Carian Surah Tidak boleh kosong", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        });
        Button btn_before = findViewById(R.id.btn_searchsurahnavigatebefore);
        btn_before.setOnClickListener(v -> finish());
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter only if one was ever set, because mRecyclerView had no adapter
        // before the first successful search.
        if (adapter!=null) mRecyclerView.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Back is routed through onBackPressed and reported as handled. Other keys use the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    @Override
    public boolean onSupportNavigateUp(){
        // Closes the activity for the toolbar Up action and reports it handled.
        finish();
        return true;
    }
}
