/*
 * Runs a keyword search over word data read by the search readers and keeps a history of entered
 * keywords. An IME search action fills mSearchList and calls listResultSearch, which shows the
 * main result list and may append the keyword to history. Tapping a main row calls
 * listChildResultSearch, which shows the child list, and tapping a child row opens SurahActivity
 * at that sura and aya. The screen has three panels: search toolbar with history, main results and
 * child results. Their visibility, and the swap between the search-category and search-word
 * buttons, are toggled by hand in each handler, so those handlers must stay consistent with one
 * another.
 */
package com.raltelin.qurankarim.my;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.raltelin.qurankarim.my.adapter.HistorySearchListAdapter;
import com.raltelin.qurankarim.my.adapter.SearchListChildAdapter;
import com.raltelin.qurankarim.my.adapter.SearchListMainAdapter;
import com.raltelin.qurankarim.my.dto.HistoryList;
import com.raltelin.qurankarim.my.dto.SearchChildWord;
import com.raltelin.qurankarim.my.dto.SearchMainWord;
import com.raltelin.qurankarim.my.lib.CustomLayoutManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.readjson.ReadJsonChildSearchWord;
import com.raltelin.qurankarim.my.readjson.ReadJsonMainSearchWord;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Views, adapters and readers are kept as fields because the click handlers registered in
 * onCreate, and the later helper methods, reach them after onCreate has returned.
 */
public class SearchActivity extends AppCompatActivity {

    Preferences mPreferences;
    RelativeLayout toolsearch;
    LinearLayout lnheadhistory, ln_searchlist, ln_searchlistchild, btnsearchchild;
    EditText editsearch;
    RecyclerView mRecyclerView,childRecyclerView, hRecyclerView;
    Button btndeleteallhistory;
    TextView txtpenerjemah;
    ImageButton searchcategory, searchword;
    SearchListMainAdapter adapter_listview;
    SearchListChildAdapter adapter_listview_child;
    HistorySearchListAdapter adapter_history;
    /**
     * Must be assigned before listResultSearch runs, since that method builds the main adapter
     * from this field rather than from a parameter.
     */
    List<SearchMainWord> mSearchList;
    List<SearchChildWord> childSearchList;
    List<HistoryList> hSearchList;
    ReadJsonMainSearchWord rjw;
    ReadJsonChildSearchWord rjwchild;
    CustomLayoutManager linearLayoutManager, linearLayoutchildManager, historylinearLayoutManager;
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and night mode are applied before super.onCreate and setContentView so the layout
        // inflates with the chosen style. Values 1, 15 and 16 pick their own styles; any other
        // value falls back to AppTheme with night mode off.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mPreferences = Preferences.getInstance(this);
        switch (mPreferences.getStyleTheme()) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.GreenAppTheme);
                break;
            case 15:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeNord);
                break;
            case 16:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDark);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.AppTheme);
                break;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // setNavigationBarColor exists only from Lollipop, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.BLACK);
        toolsearch = findViewById(R.id.toolsearch);
        toolsearch.setVisibility(View.VISIBLE);
        lnheadhistory = findViewById(R.id.ln_historyhead);
        btndeleteallhistory = findViewById(R.id.deleteall_btnhistory);
        txtpenerjemah = findViewById(R.id.txt_penerjemah);
        // The translator label comes from the stored translation index; onResume repeats this so a
        // change made on another screen shows on return.
        String artname = new ParamService().getPenerjemah(mPreferences.getArtiIndex());
        txtpenerjemah.setText(artname);
        ln_searchlist = findViewById(R.id.ln_searchlist);
        // Both result panels start hidden, leaving the toolbar and history as the first view.
        ln_searchlist.setVisibility(View.GONE);
        ln_searchlistchild = findViewById(R.id.ln_searchlistchild);
        ln_searchlistchild.setVisibility(View.GONE);
        btnsearchchild = findViewById(R.id.btn_backsearchchild);
        editsearch = findViewById(R.id.edit_search);
        // Search index 0 means all-words search and any other value means specific; refreshJson
        // repeats the same hint choice.
        if (mPreferences.getSearchIndex() == 0)
            editsearch.setHint("[All Words] Taip kata kunci carian");
        else
            editsearch.setHint("[Specific] Taip kata kunci carian");
        // Both readers are built again by refreshJson when the search category is confirmed.
        rjw = new ReadJsonMainSearchWord(SearchActivity.this);
        linearLayoutManager = new CustomLayoutManager(getApplicationContext());
        mRecyclerView= findViewById(R.id.lv_searchlist);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        rjwchild = new ReadJsonChildSearchWord(SearchActivity.this);
        linearLayoutchildManager = new CustomLayoutManager(getApplicationContext());
        childRecyclerView= findViewById(R.id.lv_searchlistchild);
        childRecyclerView.setLayoutManager(linearLayoutchildManager);
        hSearchList = new SettingService(getApplicationContext()).readHistoryToAdapter();
        adapter_history = new HistorySearchListAdapter(hSearchList, SearchActivity.this);
        historylinearLayoutManager = new CustomLayoutManager(getApplicationContext());
        hRecyclerView = findViewById(R.id.lv_historylist);
        hRecyclerView.setLayoutManager(historylinearLayoutManager);
        // The history header appears only when at least one saved keyword exists.
        if(hSearchList.size() > 0){
            lnheadhistory.setVisibility(View.VISIBLE);
        }else{
            lnheadhistory.setVisibility(View.GONE);
        }
        hRecyclerView.setAdapter(adapter_history);
        searchcategory = findViewById(R.id.search_category);
        searchcategory.setVisibility(View.VISIBLE);
        searchword = findViewById(R.id.search_word);
        searchword.setVisibility(View.GONE);
        // Status 0 reruns the tapped keyword with p = 0, so the search is not added to history a
        // second time; any other status asks to delete that entry.
        adapter_history.setOnItemClickListener((view, position, msg, status) -> {
            if(status == 0){
                mSearchList = rjw.ReadPostExecute(msg.trim());
                listResultSearch(msg, 0);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                LayoutInflater inflater = getLayoutInflater();
                View dialoglayout = inflater.inflate(R.layout.popup_delete_history, null, false);

                builder.setView(dialoglayout);
                AlertDialog dialog = builder.create();
                dialog.show();
                Button btnok = (Button) dialog.findViewById(R.id.history_btnok);
                Button btncancel= (Button) dialog.findViewById(R.id.history_btncancel);
                btncancel.setOnClickListener(v -> dialog.dismiss());
                btnok.setOnClickListener(view1 -> {
                    // deleteHistory removes stored index size minus the value passed, so with
                    // three stored entries adapter position 0 passes 1 and removes stored index 2,
                    // the most recently appended keyword.
                    deleteHistory(position+1);
                    dialog.dismiss();
                });
            }
        });
        // Clearing everything wipes storage and detaches the history adapter; hSearchList is not
        // reset here, but the search-word button reads storage again before showing history.
        btndeleteallhistory.setOnClickListener(view -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.popup_deleteall_history, null, false);

            builder.setView(dialoglayout);
            AlertDialog dialog = builder.create();
            dialog.show();
            Button btnok = (Button) dialog.findViewById(R.id.historyall_btnok);
            Button btncancel= (Button) dialog.findViewById(R.id.historyall_btncancel);
            btncancel.setOnClickListener(v -> dialog.dismiss());
            btnok.setOnClickListener(view1 -> {
                new SettingService(SearchActivity.this).deleteAllSearchHistory();
                hRecyclerView.setAdapter(null);
                lnheadhistory.setVisibility(View.GONE);
                dialog.dismiss();
            });
        });
        // Returns from the child panel to the main results; onKeyDown does the same for the back
        // key.
        btnsearchchild.setOnClickListener(view -> {
            if(adapter_listview_child != null)
                childRecyclerView.setAdapter(null);
            ln_searchlist.setVisibility(View.VISIBLE);
            ln_searchlistchild.setVisibility(View.GONE);
        });

        searchcategory.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.popup_searchcategory, null, false);
            builder.setView(dialoglayout);
            AlertDialog dialog = builder.create();
            dialog.show();
            // The dialog label starts from the stored index. Tapping an option saves the new index
            // at once, but only the continue button calls refreshJson to rebuild the readers and
            // the hint.
            int newSearchType = mPreferences.getSearchIndex();
            TextView textreading = (TextView) dialog.findViewById(R.id.text_searchcategory);
            if (newSearchType == 0) {
                textreading.setText(R.string.semuakata);
            } else {
                textreading.setText(R.string.spesifik);
            }
            LinearLayout btnall = (LinearLayout) dialog.findViewById(R.id.option1searchcategory);
            LinearLayout btnspecific = (LinearLayout) dialog.findViewById(R.id.option2searchcategory);
            Button btnLanjut = (Button) dialog.findViewById(R.id.btnLanjut_searchcategory);
            btnall.setOnClickListener(view1 -> {
                mPreferences.setSearchIndex(0);
                textreading.setText(R.string.semuakata);
            });
            btnspecific.setOnClickListener(view2 -> {
                mPreferences.setSearchIndex(1);
                textreading.setText(R.string.spesifik);
            });
            btnLanjut.setOnClickListener(view3 -> {
                refreshJson();
                dialog.dismiss();
            });

        });
        // Resets the screen to its starting state: result adapters detached, history read again
        // from storage, input cleared and the toolbar shown.
        searchword.setOnClickListener(view -> {
            searchword.setVisibility(View.GONE);
            searchcategory.setVisibility(View.VISIBLE);
            if(adapter_listview != null)
                mRecyclerView.setAdapter(null);
            if(adapter_listview_child != null)
                childRecyclerView.setAdapter(null);
            hSearchList = new SettingService(getApplicationContext()).readHistoryToAdapter();
            if(hSearchList.size() > 0){
                lnheadhistory.setVisibility(View.VISIBLE);
                // The adapter is set again after swap because listResultSearch detaches it from
                // the history list.
                adapter_history.swap(hSearchList);
                hRecyclerView.setAdapter(adapter_history);
            }else{
                hRecyclerView.setAdapter(null);
                lnheadhistory.setVisibility(View.GONE);
            }

            editsearch.setText("");
            toolsearch.setVisibility(View.VISIBLE);
            ln_searchlist.setVisibility(View.GONE);
            ln_searchlistchild.setVisibility(View.GONE);
        });

        editsearch.setOnEditorActionListener((view, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The regex strips only leading whitespace, so whitespace-only input becomes empty
                // and shows the toast; trim then removes trailing spaces, so "  sabar " is
                // searched as "sabar".
                String input = String.valueOf(editsearch.getText()).replaceAll("^\\s+", "");
                if (!(input).isEmpty()) {
                    mSearchList = rjw.ReadPostExecute(input.trim());
                    // An empty result shows a toast and is not written to history, because only
                    // listResultSearch appends.
                    if(mSearchList.isEmpty()){
                        Toast.makeText(getApplicationContext(), "Hasil Pencarian tidak ditemukan", Toast.LENGTH_SHORT).show();
                    }else{
                        listResultSearch(input.trim(), 1);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Data Pencarian Tidak boleh kosong", Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the search action; other editor actions return false and
                // get default handling.
                return true;
            }
            return false;
        });

        // The toolbar back button closes the activity directly, whichever panel is showing.
        Button btnnav = (Button) findViewById(R.id.btn_searchnavigatebefore);
        btnnav.setOnClickListener(view -> finish());
    }

    /**
     * Recreates both readers after a category change and updates the hint to match the stored
     * search index.
     */
    public void refreshJson(){
        rjw = new ReadJsonMainSearchWord(SearchActivity.this);
        rjwchild = new ReadJsonChildSearchWord(SearchActivity.this);
        if (mPreferences.getSearchIndex() == 0)
            editsearch.setHint("[All Words] Taip kata kunci carian");
        else
            editsearch.setHint("[Specific] Taip kata kunci carian");
    }

    /**
     * The position counts from the end of the stored array and must be between 1 and its size. The
     * shortened array is written back, and the display list is rebuilt from storage rather than
     * edited in place.
     */
    public void deleteHistory(int position){
        ArrayList<String> dataTemp = new SettingService(SearchActivity.this).readHistoryToArray();
        if (dataTemp.size() > 0){
            dataTemp.remove(dataTemp.size()-position);
            new SettingService(SearchActivity.this).writeSearchHistory(dataTemp);
            hSearchList = new SettingService(getApplicationContext()).readHistoryToAdapter();
            // If the last entry was just removed, the header is hidden and no adapter stays
            // attached.
            if(hSearchList.size() > 0){
                adapter_history.swap(hSearchList);
                hRecyclerView.setAdapter(adapter_history);
            }else{
                hRecyclerView.setAdapter(null);
                lnheadhistory.setVisibility(View.GONE);
            }
        }else{
            hRecyclerView.setAdapter(null);
            lnheadhistory.setVisibility(View.GONE);
        }

    }

    /**
     * masukan is the keyword and p chooses whether to record it: 1 appends it, any other value
     * does not. The method hides history, shows the main results built from mSearchList and wires
     * each row to the child search.
     */
    public void listResultSearch(String masukan, int p) {
        lnheadhistory.setVisibility(View.GONE);
        searchword.setVisibility(View.VISIBLE);
        searchcategory.setVisibility(View.GONE);
        if(adapter_history != null)
            hRecyclerView.setAdapter(null);
        if(p == 1){
            // The keyword is added at the end of the stored array without a duplicate check, so
            // searching the same word twice stores it twice.
            ArrayList<String> dataAsal = new SettingService(SearchActivity.this).readHistoryToArray();
            ArrayList<String> dataBaru = new ArrayList<String>();
            dataBaru.add(masukan.trim());
            dataAsal.addAll(dataBaru);
            new SettingService(SearchActivity.this).writeSearchHistory(dataAsal);
        }
        toolsearch.setVisibility(View.GONE);
        ln_searchlist.setVisibility(View.VISIBLE);
        adapter_listview = new SearchListMainAdapter(this, mSearchList);
        mRecyclerView.setAdapter(adapter_listview);
        hideKeyboard(this);
        // Only the aya value and the original keyword reach the child search; the surat argument
        // is not used.
        adapter_listview.setOnItemClickListener((view, surat, aya) -> listChildResultSearch(aya, masukan));
    }

    /**
     * masukan is the aya number from the tapped main row and msg is the keyword; the child reader
     * combines both to produce the verse list shown in the child panel.
     */
    public void listChildResultSearch(int masukan, String msg){
        lnheadhistory.setVisibility(View.GONE);
        searchword.setVisibility(View.VISIBLE);
        searchcategory.setVisibility(View.GONE);
        toolsearch.setVisibility(View.GONE);
        ln_searchlist.setVisibility(View.GONE);
        ln_searchlistchild.setVisibility(View.VISIBLE);
        childSearchList = rjwchild.ReadPostExecute(masukan, msg);
        adapter_listview_child = new SearchListChildAdapter(this, childSearchList);
        childRecyclerView.setAdapter(adapter_listview_child);
        adapter_listview_child.setOnItemClickListener((view, position) -> {
            int sura = adapter_listview_child.getSura(position);
            int aya = adapter_listview_child.getAya(position);
            // Any audio still playing is stopped before the verse screen opens.
            if (PlayService.isplayingAudio) {
                PlayService.stopAudio();
            }
            // SurahActivity receives the sura and aya of the tapped row as int extras under the
            // keys "sura" and "aya".
            Intent intent = new Intent(SearchActivity.this, SurahActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("sura", sura);
            bundle.putInt("aya", aya);
            intent.putExtras(bundle);
            startActivity(intent);
        });
    }

    @Override
    public void onDestroy(){
        // The main adapter is detached only when a search ran, since adapter_listview stays null
        // until then.
        if(adapter_listview != null)
            mRecyclerView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back first leaves the child panel for the main results; from any other panel it closes
        // the activity.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if(ln_searchlistchild.getVisibility()== View.VISIBLE){
                if(adapter_listview_child != null)
                    childRecyclerView.setAdapter(null);
                ln_searchlist.setVisibility(View.VISIBLE);
                ln_searchlistchild.setVisibility(View.GONE);
            } else
                finish();
            return true;
        }
        // Keys other than back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a translator change made while this screen was in the
        // background appears on return.
        String artname = new ParamService().getPenerjemah(mPreferences.getArtiIndex());
        txtpenerjemah.setText(artname);
    }

    /**
     * Static so any activity can use it; it needs only that activity's window token.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // getSystemService can return null, and in that case the call is skipped.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
