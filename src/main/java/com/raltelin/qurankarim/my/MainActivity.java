/*
 * Sets the theme from Preferences, then builds the main screen. It has a three-page ViewPager
 * switched by three buttons, the last-read entry, and buttons that launch the search, surah view,
 * audio, prayer times and settings screens. onResume reloads the last-read entry each time, and
 * tapping that entry opens SurahActivity at its sura and aya. onBackPressed gives each attached
 * fragment implementing Tab3FragmentInterface the first chance to take the press.
 */
package com.raltelin.qurankarim.my;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raltelin.muazzin.PrayTimesActivity;
import com.raltelin.qurankarim.my.dto.LastRead;
import com.raltelin.qurankarim.my.interfaces.Tab3FragmentInterface;
import com.raltelin.qurankarim.my.lib.FileManager;
import com.raltelin.qurankarim.my.ui.main.Tab1;
import com.raltelin.qurankarim.my.ui.main.Tab2;
import com.raltelin.qurankarim.my.ui.main.Tab3;

import islam.adhanalarm.source.praytime.Preferences;

/**
 * The main screen: the surah, juz and bookmark tabs, the last-read entry and the buttons to the
 * other screens. The tabs find their lists through this activity, so all three stay attached.
 */
public class MainActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private TextView txtlastread, txtlastreadtime;
    private LastRead lastRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Same theme choice as the other screens, made before the layout is inflated.
        switch (Preferences.getInstance(this).getStyleTheme()) {
            // Style 1 is light green, 15 and 16 force night mode with the Nord and Dark themes,
            // and any other value gives the light AppTheme.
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
        setContentView(R.layout.activity_main);

        // Runs on every create, before onResume reads the last-read entry through FileManager.
        new FileManager(this).moveFileFoldertoInternalStorage();

        mViewPager = findViewById(R.id.main_pager);
        // A limit of 2 keeps both other pages attached whichever of the three is shown, which the
        // tabs rely on to find their lists.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        findViewById(R.id.btn_tab1).setOnClickListener(v -> mViewPager.setCurrentItem(0));
        findViewById(R.id.btn_tab2).setOnClickListener(v -> mViewPager.setCurrentItem(1));
        findViewById(R.id.btn_tab3).setOnClickListener(v -> mViewPager.setCurrentItem(2));

        txtlastread = findViewById(R.id.txt_lastread);
        txtlastreadtime = findViewById(R.id.txt_lastreadtime);
        LinearLayout ln_lastread = findViewById(R.id.ln_lastread);
        // lastRead is set in onResume, which runs before any click can arrive.
        ln_lastread.setOnClickListener(v -> {
            Intent intent = new Intent(this, SurahActivity.class);
            Bundle b = new Bundle();
            b.putInt("sura", lastRead.getSura());
            b.putInt("aya", lastRead.getAya());
            intent.putExtras(b);
            startActivity(intent);
        });

        findViewById(R.id.btn_main_search).setOnClickListener(v -> startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.btn_main_surahview).setOnClickListener(v -> startActivity(new Intent(this, SurahViewActivity.class)));
        findViewById(R.id.btn_main_audio).setOnClickListener(v -> startActivity(new Intent(this, AudioActivity.class)));
        findViewById(R.id.btn_main_praytimes).setOnClickListener(v -> startActivity(new Intent(this, PrayTimesActivity.class)));
        findViewById(R.id.btn_main_setting).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every return, so a position saved in the reader shows at once.
        lastRead = new FileManager(this).getLastRead().get(0);
        txtlastread.setText(lastRead.getDescription());
        txtlastreadtime.setText(lastRead.getTglubah());
    }

    @Override
    public void onBackPressed() {
        // An open bookmark folder closes first; only the folder list leaves the app.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // backbtnBookmarkFolder returns true when it handled the press, and the first fragment
            // to do so ends the loop.
            if (fragment instanceof Tab3FragmentInterface && ((Tab3FragmentInterface) fragment).backbtnBookmarkFolder()) {
                return;
            }
        }
        super.onBackPressed();
    }

    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // Only the page in view reaches RESUMED; the other attached pages stay STARTED.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount keeps position within 0 to 2, so default is reached only for position 2.
            switch (position) {
                case 0:
                    return new Tab1();
                case 1:
                    return new Tab2();
                default:
                    return new Tab3();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
