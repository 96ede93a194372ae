/*
 * Hosts a three-page audio screen: the player tab at 0, a download tab at 1 and a delete tab at 2,
 * all in a ViewPager. A shared header of buttons and rows is rebuilt by setInitialQori on each
 * page change. Playback runs through static members of PlayService, and the murottal panel is
 * shown or hidden through new SettingLayout instances. Header buttons reach the tab fragments by
 * casting the result of instantiateItem to the matching interface. Leaving through back or
 * navbefore stops audio, shows an interstitial if one has loaded, and finishes.
 */
package com.raltelin.qurankarim.my;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raltelin.qurankarim.my.interfaces.AudioList_Interface;
import com.raltelin.qurankarim.my.interfaces.DeletePartial_Interface;
import com.raltelin.qurankarim.my.interfaces.DownloadPartial_Interface;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.ui.main.TabAudio1;
import com.raltelin.qurankarim.my.ui.main.TabAudio2;
import com.raltelin.qurankarim.my.ui.main.TabAudioMain;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import islam.adhanalarm.source.praytime.Preferences;

public class AudioActivity extends AppCompatActivity {
    ViewPager mViewPager;
    private Button btnPause;
    Button navbefore;
    Button btndownload, btncleardownload, btndelete, btncleardelete;
    LinearLayout ln_btndownload, ln_btndelete, ln_murottalname;
    Button audiobtnmain;
    Button audiobtn1;
    Button audiobtn2;
    Button audiobtn3;
    Preferences mPreferences;
    /**
     * Theme code read once in onCreate. Values 15 and 16 select dark themes and also pick white
     * play/pause icons instead of black ones; any other value means light themes and black icons.
     */
    private int styletheme;
    private RelativeLayout viewLayout;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Stays null until the load callback succeeds and is reset to null on failure, which is why
     * both exit paths check it before showing.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mPreferences = Preferences.getInstance(AudioActivity.this);
        styletheme = mPreferences.getStyleTheme();
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. For example, a stored value of 15 forces night mode and AppThemeNord, while an
        // unlisted value such as 7 falls to the light AppTheme.
        switch (styletheme) {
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
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous, so the ad may not be ready when the user leaves; in that case
        // the exit paths only log and still finish.
        InterstitialAd.load(this,getString(R.string.interestialunit), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                Log.d("TAG", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("TAG", loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });


        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        viewLayout = findViewById(R.id.audio_content);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        ln_btndownload = findViewById(R.id.ln_btndownload);
        ln_btndelete = findViewById(R.id.ln_btndelete);
        ln_murottalname = findViewById(R.id.ln_audio_murottalname);

        navbefore = findViewById(R.id.btn_audionavigatebefore);

        audiobtnmain = findViewById(R.id.audio_btnmain);
        audiobtn1 = findViewById(R.id.audio_btn1);
        audiobtn2 = findViewById(R.id.audio_btn2);
        audiobtn3 = findViewById(R.id.audio_btn3);
        // Sets up the header for the page shown at start, normally 0, because onPageSelected only
        // fires on later page changes.
        setInitialQori(mViewPager.getCurrentItem());
        audiobtn1.setOnClickListener(view -> mViewPager.setCurrentItem(0));
        // Moving to the download or delete tab first stops any playback and hides the murottal
        // panel. Going back to page 0 with audiobtn1 leaves playback alone.
        audiobtn2.setOnClickListener(view -> {
            if (PlayService.isplayingAudio) {
                PlayService.stopAudio();
                new SettingLayout(this).hide_murottal();
            }
            mViewPager.setCurrentItem(1);
        });
        audiobtn3.setOnClickListener(view -> {
            if (PlayService.isplayingAudio) {
                PlayService.stopAudio();
                new SettingLayout(this).hide_murottal();
            }
            mViewPager.setCurrentItem(2);
        });

        btncleardownload = findViewById(R.id.audio_btncleardownload);
        btncleardownload.setOnClickListener(view -> refreshDownloadList());
        btndownload = findViewById(R.id.audio_btndownload);
        btndownload.setOnClickListener(view -> {
            // instantiateItem returns the fragment already attached at position 1 or creates it
            // through getItem. The cast throws ClassCastException unless that fragment implements
            // DownloadPartial_Interface. Afterwards the page 0 list is refreshed through
            // refreshAudioList.
            DownloadPartial_Interface downloadPartial_interface = (DownloadPartial_Interface) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
            downloadPartial_interface.downloadPartial();
            refreshAudioList();
        });

        btncleardelete = findViewById(R.id.audio_btncleardelete);
        btncleardelete.setOnClickListener(view -> refreshDeleteList());
        btndelete = findViewById(R.id.audio_btndelete);
        // Same pattern as the download button, aimed at the fragment at position 2 and its delete
        // action.
        btndelete.setOnClickListener(view -> {
            DeletePartial_Interface deletePartial_interface = (DeletePartial_Interface) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
            deletePartial_interface.deleteFilePartial();
            refreshAudioList();
        });

        Button btnStop = findViewById(R.id.display_btnStop);
        // btnPause is assigned further down, but this lambda reads the field only when clicked,
        // after onCreate has finished. Stopping also resets the icon to pause.
        btnStop.setOnClickListener(view -> {
            PlayService.stopAudio();
            new SettingLayout(AudioActivity.this).hide_murottal();
            if (styletheme == 15 || styletheme == 16) {
                btnPause.setBackgroundResource(R.drawable.ic_pause_white);
            } else {
                btnPause.setBackgroundResource(R.drawable.ic_pause_black);
            }
        });

        btnPause = findViewById(R.id.display_btnPause);
        if (styletheme == 15 || styletheme == 16) {
            btnPause.setBackgroundResource(R.drawable.ic_pause_white);
        } else {
            btnPause.setBackgroundResource(R.drawable.ic_pause_black);
        }
        // Toggles on PlayService.isplayingAudio. While playing, it pauses and shows the play icon;
        // otherwise it starts and shows the pause icon, in the white or black variant chosen by
        // styletheme.
        btnPause.setOnClickListener(view -> {
            if (PlayService.isplayingAudio) {
                PlayService.pauseAudio();
                if (styletheme == 15 || styletheme == 16) {
                    btnPause.setBackgroundResource(R.drawable.ic_play_white);
                } else {
                    btnPause.setBackgroundResource(R.drawable.ic_play_black);
                }
            } else {
                PlayService.startAudio();
                if (styletheme == 15 || styletheme == 16) {
                    btnPause.setBackgroundResource(R.drawable.ic_pause_white);
                } else {
                    btnPause.setBackgroundResource(R.drawable.ic_pause_black);
                }
            }
        });

        // Audio is stopped before the ad is shown and the activity finishes; with no ad loaded it
        // just logs and finishes.
        navbefore.setOnClickListener(view -> {
            if (PlayService.isplayingAudio) {
                PlayService.stopAudio();
            }
            if (mInterstitialAd != null) {
                mInterstitialAd.show(AudioActivity.this);
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            finish();
        });
        // The murottal panel is shown only when audio is playing and the player page is selected;
        // every other combination hides it. Then the header is rebuilt for the new page.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (PlayService.isplayingAudio) {
                    if (position == 0) {
                        new SettingLayout(AudioActivity.this).show_murottal();
                    } else {
                        new SettingLayout(AudioActivity.this).hide_murottal();
                    }
                } else {
                    new SettingLayout(AudioActivity.this).hide_murottal();
                }
                setInitialQori(position);
            }
        });
    }

    /**
     * Maps a page index to the header: the title text, which tab button is hidden (the one for the
     * current page), and which of the download, delete and murottal-name rows are visible. Pages 1
     * and 2 also refresh their fragment's list on entry. Any other index leaves the views
     * unchanged.
     */
    public void setInitialQori(int position) {
        switch (position) {
            case 0:
                audiobtnmain.setText("Murottal Player");
                audiobtn1.setVisibility(View.GONE);
                audiobtn2.setVisibility(View.VISIBLE);
                audiobtn3.setVisibility(View.VISIBLE);
                ln_btndownload.setVisibility(View.GONE);
                ln_btndelete.setVisibility(View.GONE);
                // While audio plays, the murottal-name row keeps whatever visibility it already
                // has.
                if (!PlayService.isplayingAudio) {
                    ln_murottalname.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                audiobtnmain.setText(R.string.download);
                audiobtn1.setVisibility(View.VISIBLE);
                audiobtn2.setVisibility(View.GONE);
                audiobtn3.setVisibility(View.VISIBLE);
                ln_btndownload.setVisibility(View.VISIBLE);
                ln_btndelete.setVisibility(View.GONE);
                ln_murottalname.setVisibility(View.GONE);
                refreshDownloadList();
                break;
            case 2:
                audiobtnmain.setText(R.string.delete);
                audiobtn1.setVisibility(View.VISIBLE);
                audiobtn2.setVisibility(View.VISIBLE);
                audiobtn3.setVisibility(View.GONE);
                ln_btndownload.setVisibility(View.GONE);
                ln_btndelete.setVisibility(View.VISIBLE);
                ln_murottalname.setVisibility(View.GONE);
                refreshDeleteList();
                break;
        }
    }

    public void snackbar_audio(String snackbar) {
        Snackbar.make(viewLayout, snackbar, Snackbar.LENGTH_LONG).show();
    }

    public void refreshAudioList() {
        // Each refresh helper finds its fragment by a fixed position through instantiateItem and
        // casts it, so positions 0, 1 and 2 must stay in step with getItem.
        AudioList_Interface audioList_interface = (AudioList_Interface) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        audioList_interface.refreshAudioMain();
    }

    public void refreshDeleteList() {
        DeletePartial_Interface deletePartial_interface = (DeletePartial_Interface) mSectionsPagerAdapter.instantiateItem(mViewPager, 2);
        deletePartial_interface.refreshFile();
    }

    public void refreshDownloadList() {
        DownloadPartial_Interface downloadPartial_interface = (DownloadPartial_Interface) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
        downloadPartial_interface.refreshDownloadList();
    }

    /**
     * Back runs the same exit steps as navbefore: stop audio, show a loaded interstitial, finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (PlayService.isplayingAudio) {
                PlayService.stopAudio();
            }
            if (mInterstitialAd != null) {
                mInterstitialAd.show(AudioActivity.this);
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            // After finish, the return below reports back and every other non-volume key as
            // consumed, so super.onKeyDown is never called for them.
            finish();
        }
        // Volume keys are left unhandled so the system can adjust the volume
        return !(keyCode == KeyEvent.KEYCODE_VOLUME_UP | keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    private static class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fragmentManager) {
            // With this behavior only the page in view reaches the resumed state; other fragments
            // the pager keeps stop at started.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Only indices 0 to 2 are requested because getCount returns 3; the default branch
            // just builds another player tab.
            switch (position) {
                case 0:
                    return new TabAudioMain();
                case 1:
                    return new TabAudio1();
                case 2:
                    return new TabAudio2();
                default:
                    return new TabAudioMain();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

    }
}
