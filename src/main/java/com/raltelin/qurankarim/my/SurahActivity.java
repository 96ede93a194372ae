/*
 * Shows the 114 surahs as ViewPager pages in reverse order, so page p holds surah 114 - p, and
 * opens the page chosen by the launching intent's extras. A title bar names the current surah and
 * its neighbours. Theme and keep-screen-on come from Preferences. The stop, pause/play and
 * multi-repeat buttons drive the static state in PlayService, and the player menu is shown or
 * hidden through SettingLayout. The fullscreen toggles swap the bottom menu and title bar for a
 * fullscreen bar and record the mode in SettingLayout.isfullScreen. The repeat-range and go-to-aya
 * popups check input against ParamService's aya count, then pass the result to the current page's
 * fragment through FragmentInterface; an interstitial ad loaded at creation is shown on exit if it
 * is ready.
 */
package com.raltelin.qurankarim.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raltelin.qurankarim.my.interfaces.FragmentInterface;
import com.raltelin.qurankarim.my.lib.FileManager;
import com.raltelin.qurankarim.my.lib.ParamService;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.raltelin.qurankarim.my.lib.SettingLayout;
import com.raltelin.qurankarim.my.lib.SettingService;
import com.raltelin.qurankarim.my.ui.surah.TabSurah001;
import com.raltelin.qurankarim.my.ui.surah.TabSurah002;
import com.raltelin.qurankarim.my.ui.surah.TabSurah003;
import com.raltelin.qurankarim.my.ui.surah.TabSurah004;
import com.raltelin.qurankarim.my.ui.surah.TabSurah005;
import com.raltelin.qurankarim.my.ui.surah.TabSurah006;
import com.raltelin.qurankarim.my.ui.surah.TabSurah007;
import com.raltelin.qurankarim.my.ui.surah.TabSurah008;
import com.raltelin.qurankarim.my.ui.surah.TabSurah009;
import com.raltelin.qurankarim.my.ui.surah.TabSurah010;
import com.raltelin.qurankarim.my.ui.surah.TabSurah011;
import com.raltelin.qurankarim.my.ui.surah.TabSurah012;
import com.raltelin.qurankarim.my.ui.surah.TabSurah013;
import com.raltelin.qurankarim.my.ui.surah.TabSurah014;
import com.raltelin.qurankarim.my.ui.surah.TabSurah015;
import com.raltelin.qurankarim.my.ui.surah.TabSurah016;
import com.raltelin.qurankarim.my.ui.surah.TabSurah017;
import com.raltelin.qurankarim.my.ui.surah.TabSurah018;
import com.raltelin.qurankarim.my.ui.surah.TabSurah019;
import com.raltelin.qurankarim.my.ui.surah.TabSurah020;
import com.raltelin.qurankarim.my.ui.surah.TabSurah021;
import com.raltelin.qurankarim.my.ui.surah.TabSurah022;
import com.raltelin.qurankarim.my.ui.surah.TabSurah023;
import com.raltelin.qurankarim.my.ui.surah.TabSurah024;
import com.raltelin.qurankarim.my.ui.surah.TabSurah025;
import com.raltelin.qurankarim.my.ui.surah.TabSurah026;
import com.raltelin.qurankarim.my.ui.surah.TabSurah027;
import com.raltelin.qurankarim.my.ui.surah.TabSurah028;
import com.raltelin.qurankarim.my.ui.surah.TabSurah029;
import com.raltelin.qurankarim.my.ui.surah.TabSurah030;
import com.raltelin.qurankarim.my.ui.surah.TabSurah031;
import com.raltelin.qurankarim.my.ui.surah.TabSurah032;
import com.raltelin.qurankarim.my.ui.surah.TabSurah033;
import com.raltelin.qurankarim.my.ui.surah.TabSurah034;
import com.raltelin.qurankarim.my.ui.surah.TabSurah035;
import com.raltelin.qurankarim.my.ui.surah.TabSurah036;
import com.raltelin.qurankarim.my.ui.surah.TabSurah037;
import com.raltelin.qurankarim.my.ui.surah.TabSurah038;
import com.raltelin.qurankarim.my.ui.surah.TabSurah039;
import com.raltelin.qurankarim.my.ui.surah.TabSurah040;
import com.raltelin.qurankarim.my.ui.surah.TabSurah041;
import com.raltelin.qurankarim.my.ui.surah.TabSurah042;
import com.raltelin.qurankarim.my.ui.surah.TabSurah043;
import com.raltelin.qurankarim.my.ui.surah.TabSurah044;
import com.raltelin.qurankarim.my.ui.surah.TabSurah045;
import com.raltelin.qurankarim.my.ui.surah.TabSurah046;
import com.raltelin.qurankarim.my.ui.surah.TabSurah047;
import com.raltelin.qurankarim.my.ui.surah.TabSurah048;
import com.raltelin.qurankarim.my.ui.surah.TabSurah049;
import com.raltelin.qurankarim.my.ui.surah.TabSurah050;
import com.raltelin.qurankarim.my.ui.surah.TabSurah051;
import com.raltelin.qurankarim.my.ui.surah.TabSurah052;
import com.raltelin.qurankarim.my.ui.surah.TabSurah053;
import com.raltelin.qurankarim.my.ui.surah.TabSurah054;
import com.raltelin.qurankarim.my.ui.surah.TabSurah055;
import com.raltelin.qurankarim.my.ui.surah.TabSurah056;
import com.raltelin.qurankarim.my.ui.surah.TabSurah057;
import com.raltelin.qurankarim.my.ui.surah.TabSurah058;
import com.raltelin.qurankarim.my.ui.surah.TabSurah059;
import com.raltelin.qurankarim.my.ui.surah.TabSurah060;
import com.raltelin.qurankarim.my.ui.surah.TabSurah061;
import com.raltelin.qurankarim.my.ui.surah.TabSurah062;
import com.raltelin.qurankarim.my.ui.surah.TabSurah063;
import com.raltelin.qurankarim.my.ui.surah.TabSurah064;
import com.raltelin.qurankarim.my.ui.surah.TabSurah065;
import com.raltelin.qurankarim.my.ui.surah.TabSurah066;
import com.raltelin.qurankarim.my.ui.surah.TabSurah067;
import com.raltelin.qurankarim.my.ui.surah.TabSurah068;
import com.raltelin.qurankarim.my.ui.surah.TabSurah069;
import com.raltelin.qurankarim.my.ui.surah.TabSurah070;
import com.raltelin.qurankarim.my.ui.surah.TabSurah071;
import com.raltelin.qurankarim.my.ui.surah.TabSurah072;
import com.raltelin.qurankarim.my.ui.surah.TabSurah073;
import com.raltelin.qurankarim.my.ui.surah.TabSurah074;
import com.raltelin.qurankarim.my.ui.surah.TabSurah075;
import com.raltelin.qurankarim.my.ui.surah.TabSurah076;
import com.raltelin.qurankarim.my.ui.surah.TabSurah077;
import com.raltelin.qurankarim.my.ui.surah.TabSurah078;
import com.raltelin.qurankarim.my.ui.surah.TabSurah079;
import com.raltelin.qurankarim.my.ui.surah.TabSurah080;
import com.raltelin.qurankarim.my.ui.surah.TabSurah081;
import com.raltelin.qurankarim.my.ui.surah.TabSurah082;
import com.raltelin.qurankarim.my.ui.surah.TabSurah083;
import com.raltelin.qurankarim.my.ui.surah.TabSurah084;
import com.raltelin.qurankarim.my.ui.surah.TabSurah085;
import com.raltelin.qurankarim.my.ui.surah.TabSurah086;
import com.raltelin.qurankarim.my.ui.surah.TabSurah087;
import com.raltelin.qurankarim.my.ui.surah.TabSurah088;
import com.raltelin.qurankarim.my.ui.surah.TabSurah089;
import com.raltelin.qurankarim.my.ui.surah.TabSurah090;
import com.raltelin.qurankarim.my.ui.surah.TabSurah091;
import com.raltelin.qurankarim.my.ui.surah.TabSurah092;
import com.raltelin.qurankarim.my.ui.surah.TabSurah093;
import com.raltelin.qurankarim.my.ui.surah.TabSurah094;
import com.raltelin.qurankarim.my.ui.surah.TabSurah095;
import com.raltelin.qurankarim.my.ui.surah.TabSurah096;
import com.raltelin.qurankarim.my.ui.surah.TabSurah097;
import com.raltelin.qurankarim.my.ui.surah.TabSurah098;
import com.raltelin.qurankarim.my.ui.surah.TabSurah099;
import com.raltelin.qurankarim.my.ui.surah.TabSurah100;
import com.raltelin.qurankarim.my.ui.surah.TabSurah101;
import com.raltelin.qurankarim.my.ui.surah.TabSurah102;
import com.raltelin.qurankarim.my.ui.surah.TabSurah103;
import com.raltelin.qurankarim.my.ui.surah.TabSurah104;
import com.raltelin.qurankarim.my.ui.surah.TabSurah105;
import com.raltelin.qurankarim.my.ui.surah.TabSurah106;
import com.raltelin.qurankarim.my.ui.surah.TabSurah107;
import com.raltelin.qurankarim.my.ui.surah.TabSurah108;
import com.raltelin.qurankarim.my.ui.surah.TabSurah109;
import com.raltelin.qurankarim.my.ui.surah.TabSurah110;
import com.raltelin.qurankarim.my.ui.surah.TabSurah111;
import com.raltelin.qurankarim.my.ui.surah.TabSurah112;
import com.raltelin.qurankarim.my.ui.surah.TabSurah113;
import com.raltelin.qurankarim.my.ui.surah.TabSurah114;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import islam.adhanalarm.source.praytime.Preferences;

import java.io.File;
import java.io.FileOutputStream;

public class SurahActivity extends AppCompatActivity {

    /**
     * Maps each page index to one surah fragment; the repeat, go-to and download paths all reach
     * the shown fragment through this adapter's instantiateItem.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;

    Button gotoaya, navbefore;
    /**
     * Zero-based surah index (surah number minus 1) taken from the intent extras; it is only
     * written in onCreate.
     */
    int  tab_pos_fromfragment;
    /**
     * Theme code read from Preferences. Codes 15 and 16 are the night-mode themes and get white
     * icons; every other value gets black icons.
     */
    private int styletheme;

    private Button btnMultiRepeat;
    private Button btnPause;
    /**
     * Page index captured when a repeat or go-to popup opens or when setResultDownload runs; the
     * surah number is 114 - post_tab. The popups' OK handlers read this field again when pressed,
     * so it has to still hold the popup's page at that moment.
     */
    int post_tab;

    /**
     * ln_bottommenu and ln_surahtitle are visible in normal mode and hidden in fullscreen, while
     * ln_fullscreen is the reverse; every fullscreen handler flips all three together.
     */
    RelativeLayout ln_bottommenu, ln_fullscreen;
    LinearLayout ln_surahtitle;
    private CoordinatorLayout coordinatorLayout;

    Preferences mPreferences;
    /**
     * Filled by the load callback in onCreate and reset to null if loading fails; actionexit shows
     * the ad only when this is non-null.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Lets AppCompat load vector drawables referenced from resources; this is set before any
        // layout below is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mPreferences = Preferences.getInstance(SurahActivity.this);
        styletheme = mPreferences.getStyleTheme();

        // Night mode and theme are set before super.onCreate and setContentView, so the layout
        // inflates with the chosen theme. Codes 15 and 16 force night mode; code 1 and any unknown
        // code force day mode with a light theme.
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
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surah);

        // InterstitialAd.load is asynchronous: onCreate carries on at once and the callback sets
        // mInterstitialAd later, or never if the load does not finish before exit.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.interestialunit), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.d("TAG", "onAdLoaded");

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        Log.d("TAG", loadAdError.getMessage());
                        // Clearing the reference on failure means actionexit just logs and
                        // finishes instead of showing an ad.
                        mInterstitialAd = null;
                    }
                });


        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.surah_content);

        // Window.setNavigationBarColor exists only from API 21 (LOLLIPOP), hence the version
        // guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }


        // Only adds the flag here; onResume reads the preference again and can also clear it.
        if(mPreferences.getScreenTimeOut()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final Button btnStop = (Button)findViewById(R.id.btnStop);
        final Button btnfullScreen = (Button)findViewById(R.id.btnfullscreenplay);
        btnMultiRepeat = (Button)findViewById(R.id.btnmultiRepeat);
        btnPause = (Button)findViewById(R.id.btnPause);
        navbefore = findViewById(R.id.btn_surahnavigatebefore);

	
        // Sets the idle icon set for the repeat and pause buttons to match the theme; the stop
        // handler restores this same set later.
        switch (styletheme){
            case 15:
            case 16:
                btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_white);
                btnPause.setBackgroundResource(R.drawable.ic_pause_white);
                break;
            default:
                btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_black);
                btnPause.setBackgroundResource(R.drawable.ic_pause_black);
                break;
        }

        gotoaya = findViewById(R.id.low_priority);

        ln_fullscreen = (RelativeLayout)findViewById(R.id.ln_fullscreen);
        ln_bottommenu = (RelativeLayout)findViewById(R.id.menu_bottom);
        ln_surahtitle = (LinearLayout)findViewById(R.id.ln_titlesurah);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.titles);
        mViewPager.setAdapter(mSectionsPagerAdapter);


        // Reads the extras postab_sura, sura and aya; Bundle.getInt gives 0 for a key that is
        // missing.
        Bundle bundle = getIntent().getExtras();
        int tabposition = bundle.getInt("postab_sura");
        final int sura = bundle.getInt("sura");
        final int aya = bundle.getInt("aya");

        if (getIntent() != null && getIntent().getExtras() != null) {

            // With tabposition 0, the surah number selects page 114 - sura. For example, sura 2
            // gives tab_pos_fromfragment 1 and page 112, which holds surah 2.
            if (tabposition == 0) {
                tab_pos_fromfragment = sura - 1;

                // ParamService.suraPara and ayaPara are static fields that hold the requested
                // surah and aya for code outside this class; only this branch sets them.
                ParamService.suraPara = sura;
                ParamService.ayaPara = aya;

                // Pages are ordered from the last surah to the first
                mViewPager.setCurrentItem(113-tab_pos_fromfragment);

            } else {
                // With a nonzero tabposition and sura 0, tabposition is a zero-based surah index:
                // 5 gives page 108, which is surah 6. If sura is nonzero in this case, the pager
                // opens on page 113, surah 1.
                if (sura == 0){
                    tab_pos_fromfragment = tabposition;
                    mViewPager.setCurrentItem(113-tabposition);
                }else {
                    mViewPager.setCurrentItem(113);
                }
            }
        }


        txttitlesurah = findViewById(R.id.txt_titlesurah);
        // The title uses getTabSurahName(114 - page), the same mapping the page listener uses
        // below.
        txttitlesurah.setText(new ParamService().getTabSurahName(114-mViewPager.getCurrentItem()));
        txtprevtitlesurah = findViewById(R.id.txt_prevtitlesurah);
        txtnexttitlesurah = findViewById(R.id.txt_nexttitlesurah);
        // Neighbour labels go by surah number: prev shows n - 1 and next shows n + 1, left blank
        // at the ends. Page 113 is surah 1 and page 0 is surah 114; page 112 gives title 2, prev 1
        // and next 3. This is done here because the page listener is only added after
        // setCurrentItem.
        if (mViewPager.getCurrentItem() == 113){
            txtprevtitlesurah.setText("");
            txtnexttitlesurah.setText(new ParamService().getTabSurahName(114-mViewPager.getCurrentItem() + 1));
        }else if (mViewPager.getCurrentItem() == 0){
            txtprevtitlesurah.setText(new ParamService().getTabSurahName(114-mViewPager.getCurrentItem() - 1));
            txtnexttitlesurah.setText("");
        } else {
            txtprevtitlesurah.setText(new ParamService().getTabSurahName(114-mViewPager.getCurrentItem() - 1));
            txtnexttitlesurah.setText(new ParamService().getTabSurahName(114-mViewPager.getCurrentItem() + 1));
        }


        // Enters fullscreen. Bottom padding drops to 0 because the bottom menu is gone; the exit
        // handler puts back dp(50).
        btnfullScreen.setOnClickListener(v -> {

            ln_bottommenu.setVisibility(View.GONE);
            ln_surahtitle.setVisibility(View.GONE);
            ln_fullscreen.setVisibility(View.VISIBLE);
            mViewPager.setPadding(0,0,0, dp(0));
            SettingLayout.isfullScreen = true;
	    
            // A showing player menu is hidden, then isshowMenuPlayer is set true again. The
            // exit-fullscreen handler tests this flag together with isplayingAudio, so the menu
            // comes back when fullscreen ends.
            if (SettingLayout.isshowMenuPlayer){
                SettingLayout mSettingLayout = new SettingLayout(this);
                mSettingLayout.HideMenuMediaPlay();
                SettingLayout.isshowMenuPlayer = true;
            }

        });

        // Stops audio, hides the player menu and resets both icons to the theme's idle set, which
        // also removes any multi-repeat highlight.
        btnStop.setOnClickListener(v -> {
            PlayService.stopAudio();
            SettingLayout mSettingLayout = new SettingLayout(this);
            mSettingLayout.HideMenuMediaPlay();

            switch (styletheme){
                case 15:
                case 16:
                    btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_white);
                    btnPause.setBackgroundResource(R.drawable.ic_pause_white);
                    break;
                default:
                    btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_black);
                    btnPause.setBackgroundResource(R.drawable.ic_pause_black);
                    break;
            }

        });


        // Toggles on PlayService.isplayingAudio: if audio is playing it pauses and shows the play
        // icon, otherwise it starts and shows the pause icon. The icon therefore shows what the
        // next tap will do.
        btnPause.setOnClickListener(v -> {
            if (PlayService.isplayingAudio){
                PlayService.pauseAudio();
                switch (styletheme){
                    case 15:
                    case 16:
                        btnPause.setBackgroundResource(R.drawable.ic_play_white);
                        break;
                    default:
                        btnPause.setBackgroundResource(R.drawable.ic_play_black);
                        break;
                }
            }else {
                PlayService.startAudio();
                switch (styletheme){
                    case 15:
                    case 16:
                        btnPause.setBackgroundResource(R.drawable.ic_pause_white);
                        break;
                    default:
                        btnPause.setBackgroundResource(R.drawable.ic_pause_black);
                        break;
                }
            }
        });

        // The range popup opens only when no multi-repeat is on and audio is playing, and then
        // only if SettingService.istabCurrentTime is false; otherwise that case does nothing.
        // Every other state (repeat already on, or no audio playing) calls multiRepeatAudio and
        // restores the idle repeat icon.
        btnMultiRepeat.setOnClickListener(v -> {
            if (!PlayService.ismultiRepeatAudio && PlayService.isplayingAudio){

                 boolean tabCurrentTime = SettingService.istabCurrentTime;

                if (!tabCurrentTime){

                    post_tab = mViewPager.getCurrentItem();

                    // Turns the page into a surah number, e.g. page 112 gives surah 2. The OK
                    // lambda keeps this local value even if post_tab later changes.
                    int positiontab = 114 - post_tab;
                    final String surahName = new ParamService().getSurahName(positiontab);

                    LayoutInflater layoutInflaterMultiRepeat = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupRepeatAya = layoutInflaterMultiRepeat.inflate(R.layout.popup_repeatnumber, null);
                    final PopupWindow popupWindowRepeatAya = new PopupWindow(popupRepeatAya, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    popupWindowRepeatAya.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindowRepeatAya.setOutsideTouchable(true);

                    // show the popup window
                    // which view you pass in doesn't matter, it is only used for the window token
                    popupWindowRepeatAya.showAtLocation(popupRepeatAya, Gravity.CENTER, 0, 0);
                    popupWindowRepeatAya.showAsDropDown(popupRepeatAya);

                    //noinspection ConstantConditions
                    TextView textRepeatTitle = (TextView) popupRepeatAya.findViewById(R.id.text_repeat_title);
                    textRepeatTitle.setText(String.format(getString(R.string.title_surahname), surahName));
                    // ayaCount is the upper limit for the range end; the two hints show the full
                    // range 1..ayaCount as the default.
                    int ayaCount = new ParamService().getAyaCount(114-post_tab);

                    final EditText editText_repeat1 = (EditText) popupRepeatAya.findViewById(R.id.editText_repeat1);
                    editText_repeat1.setHint("1");
                    final EditText editText_repeat2 = (EditText) popupRepeatAya.findViewById(R.id.editText_repeat2);
                    editText_repeat2.setHint(String.valueOf(ayaCount));

                    //noinspection ConstantConditions
                    Button cancel = (Button) popupRepeatAya.findViewById(R.id.cancel_repeat_aya);
                    //noinspection ConstantConditions
                    Button ok = (Button) popupRepeatAya.findViewById(R.id.ok_repeat_aya);

                    cancel.setOnClickListener(v1 -> {
                        popupWindowRepeatAya.dismiss();
                    });

                    ok.setOnClickListener(v1 -> {

                        String repeat1 = editText_repeat1.getText().toString();
                        String repeat2 = editText_repeat2.getText().toString();

                        // An empty field shows a toast and leaves the popup open so the user can
                        // correct it.
                        if (repeat1.isEmpty() || repeat2.isEmpty()) {
                            Toast.makeText(getApplicationContext(), "Nombor Ayat Tidak Boleh Kosong", Toast.LENGTH_LONG).show();
                        } else {
                            int numreapit1 = Integer.parseInt(repeat1);
                            int numreapit2 = Integer.parseInt(repeat2);
                            // Accepted range: end is non-zero, end is at most ayaCount, and start
                            // is at most end. Start 0, the opening basmalah, is refused only in
                            // surahs 1 and 9, which have no audio for it. Example with ayaCount =
                            // 7: 3..7 passes, 5..3 and 1..8 are rejected.
                            int surahNumber = 114 - post_tab;
                            if (numreapit2 != 0 && numreapit2 <= ayaCount && numreapit1 <= numreapit2
                                    && (numreapit1 != 0 || (surahNumber != 1 && surahNumber != 9))) {

                                // On an accepted range, multiRepeatAudio runs before startrepeat
                                // and endrepeat are stored. The icon turns yellow on the dark
                                // themes and green on the others to show that repeat is on.
                                PlayService.multiRepeatAudio();
                                switch (styletheme){
                                    case 15:
                                    case 16:
                                        btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_yellow);
                                        break;
                                    default:
                                        btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_green);
                                        break;
                                }
                                PlayService.startrepeat = numreapit1;
                                PlayService.endrepeat = numreapit2;
                                // On a FragmentPagerAdapter, instantiateItem returns the fragment
                                // already added for that page, so this reaches the surah on
                                // screen. The cast throws ClassCastException unless every TabSurah
                                // fragment implements FragmentInterface.
                                FragmentInterface fragmentInterface = (FragmentInterface) mSectionsPagerAdapter.instantiateItem(mViewPager, post_tab);
                                // Passes the surah number and the start aya so the fragment can
                                // mark where the repeat begins.
                                fragmentInterface.setRepeatSelection(positiontab, numreapit1);

                                popupWindowRepeatAya.dismiss();
                            } else {
                                Toast.makeText(getApplicationContext(), "Nombor Ayat Tidak Sesuai", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }else {
                // This branch runs when repeat is already on or no audio is playing; the button
                // then acts as the off switch and shows the idle icon.
                PlayService.multiRepeatAudio();
                switch (styletheme){
                    case 15:
                    case 16:
                        btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_white);
                        break;
                    default:
                        btnMultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_black);
                        break;
                }
            }
        });

        // The top and bottom settings buttons both open SettingActivity; on return, onResume
        // applies the keep-screen-on preference again.
        Button btnsetelan = (Button) findViewById(R.id.btnsetelan);
        btnsetelan.setOnClickListener((View v) -> {
            Intent i = new Intent(SurahActivity.this,SettingActivity.class);
            startActivity(i);
        });

        Button btnsetelanbottom = (Button) findViewById(R.id.setelan);
        btnsetelanbottom.setOnClickListener(v -> {
            Intent i = new Intent(SurahActivity.this,SettingActivity.class);
            startActivity(i);
        });
        
        // Leaves fullscreen by reversing the enter handlers and restoring the bottom padding of
        // dp(50) for the bottom menu. The player menu reappears only if it was flagged as shown
        // and audio is still playing.
        Button btnexitfullscreen = findViewById(R.id.btn_fullscreen);
        btnexitfullscreen.setOnClickListener(v -> {

            ln_bottommenu.setVisibility(View.VISIBLE);
            ln_surahtitle.setVisibility(View.VISIBLE);
            ln_fullscreen.setVisibility(View.GONE);
            mViewPager.setPadding(0,0,0,dp(50));
            SettingLayout.isfullScreen = false;

            if (SettingLayout.isshowMenuPlayer && PlayService.isplayingAudio){
                SettingLayout mSettingLayout = new SettingLayout(this);
                mSettingLayout.ShowMenuMediaPlayer();
            }
        });

        // A second enter-fullscreen button with the same steps as btnfullScreen, including keeping
        // isshowMenuPlayer set.
        Button full_screen = findViewById(R.id.full_screen);
        full_screen.setOnClickListener(v -> {

            ln_bottommenu.setVisibility(View.GONE);
            ln_surahtitle.setVisibility(View.GONE);
            ln_fullscreen.setVisibility(View.VISIBLE);
            mViewPager.setPadding(0,0,0, dp(0));
            SettingLayout.isfullScreen = true;

            if (SettingLayout.isshowMenuPlayer){
                SettingLayout mSettingLayout = new SettingLayout(this);
                mSettingLayout.HideMenuMediaPlay();
                SettingLayout.isshowMenuPlayer = true;
            }

        });
        
        gotoaya.setOnClickListener((View v) -> {

            // Captures the current page so the OK handler and the Done key scroll the fragment of
            // the surah named in the popup title.
            post_tab = mViewPager.getCurrentItem();
            final String surahName = new ParamService().getSurahName(114-post_tab);
                                   LayoutInflater layoutInflater
                        = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                   View popupGotoAya = layoutInflater.inflate(R.layout.popup_goto_aya, null);
                   final PopupWindow popupWindowGotoAya = new PopupWindow(
                        popupGotoAya, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
                   popupWindowGotoAya.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                   popupWindowGotoAya.setOutsideTouchable(true);

                   // show the popup window
                   // which view you pass in doesn't matter, it is only used for the window token
                   popupWindowGotoAya.showAtLocation(popupGotoAya, Gravity.CENTER, 0, 0);
                   popupWindowGotoAya.showAsDropDown(popupGotoAya);

                   //noinspection ConstantConditions
                   TextView textGotoTitle = (TextView) popupGotoAya.findViewById(R.id.text_goto_title);
                   textGotoTitle.setText(String.format(getString(R.string.title_surahname), surahName));
                    final EditText editTex_goto = (EditText) popupGotoAya.findViewById(R.id.editTex_goto);
                    int ayaCount = new ParamService().getAyaCount(114-post_tab);
                    // The hint puts ayaCount into the edit_gotoaya format string, so the user sees
                    // the allowed upper limit.
                    editTex_goto.setHint(String.format(getString(R.string.edit_gotoaya),ayaCount));

                   //noinspection ConstantConditions
                   Button cancel = (Button)popupGotoAya.findViewById(R.id.cancel_goto_aya);
                    //noinspection ConstantConditions
                    Button ok = (Button)popupGotoAya.findViewById(R.id.ok_goto_aya);

                   cancel.setOnClickListener(v1 -> {
                       popupWindowGotoAya.dismiss();
                   });

                   // The OK button and the keyboard's Done key run the same check. Empty input
                   // shows the empty toast; a number above ayaCount shows a toast naming the
                   // limit; otherwise the page's fragment scrolls and the popup closes. With
                   // ayaCount 7, "8" is refused and "5" scrolls to aya 5.
                   ok.setOnClickListener(v1 -> {
                       if(editTex_goto.getText().toString().isEmpty() || Integer.parseInt(editTex_goto.getText().toString()) > ayaCount){
                           if (editTex_goto.getText().toString().equals("")){
                               Toast.makeText(getApplicationContext(), "Nombor Ayat Tidak Boleh Kosong", Toast.LENGTH_LONG).show();
                           }else {
                               Toast.makeText(getApplicationContext(), "Nombor Ayat Tidak Boleh Melebihi Dari " + ayaCount, Toast.LENGTH_LONG).show();
                           }
                    }else{
                           int ayaNumber = Integer.parseInt(editTex_goto.getText().toString());
                           FragmentInterface fragmentInterface = (FragmentInterface) mSectionsPagerAdapter.instantiateItem(mViewPager, post_tab);
                           fragmentInterface.setScrolltoPosition(ayaNumber);
                           popupWindowGotoAya.dismiss();
                    }
                   });
                   // Returns true for IME_ACTION_DONE even when the input is refused, so Done is
                   // always consumed here; other editor actions return false and get default
                   // handling.
                   editTex_goto.setOnEditorActionListener((v1, actionId, event) -> {
                       if(actionId == EditorInfo.IME_ACTION_DONE) {
                           if(editTex_goto.getText().toString().isEmpty() || Integer.parseInt(editTex_goto.getText().toString()) > ayaCount){
                               if (editTex_goto.getText().toString().equals("")){
                                   Toast.makeText(getApplicationContext(), "Nombor Ayat Tidak Boleh Kosong", Toast.LENGTH_LONG).show();
                               }else {
                                   Toast.makeText(getApplicationContext(), "Nombor Ayat Tidak Boleh Melebihi Dari " + ayaCount, Toast.LENGTH_LONG).show();
                               }
                           }else{
                               int ayaNumber = Integer.parseInt(editTex_goto.getText().toString());
                               FragmentInterface fragmentInterface = (FragmentInterface) mSectionsPagerAdapter.instantiateItem(mViewPager, post_tab);
                               fragmentInterface.setScrolltoPosition(ayaNumber);
                               popupWindowGotoAya.dismiss();
                           }
                           return true;
                       }
                       return false;
                   });
        });
        // The navigate-before button goes through the same exit confirmation as the back key.
        navbefore.setOnClickListener(v -> {
            exitconfirmPopup();
        });

        // Keeps the three labels in step with swipes, using the same page-to-surah mapping and end
        // cases as the setup in onCreate.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                txttitlesurah.setText(new ParamService().getTabSurahName(114-position));

                if (position == 113){
                    txtprevtitlesurah.setText("");
                    txtnexttitlesurah.setText(new ParamService().getTabSurahName(114-position + 1));
                }else if (position == 0){
                    txtprevtitlesurah.setText(new ParamService().getTabSurahName(114-position - 1));
                    txtnexttitlesurah.setText("");
                } else {
                    txtprevtitlesurah.setText(new ParamService().getTabSurahName(114-position - 1));
                    txtnexttitlesurah.setText(new ParamService().getTabSurahName(114-position + 1));
                }
            }
        });

    }
    /**
     * Title labels for the current, previous and next surah; they are assigned in onCreate before
     * the page listener can use them.
     */
    TextView txttitlesurah,txtprevtitlesurah,txtnexttitlesurah;

    @Override
    protected void onResume() {
        super.onResume();
        // Checks the preference on every resume and both adds and clears the flag, so a change
        // made in SettingActivity takes effect when the user returns.
        if(mPreferences.getScreenTimeOut()){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // If nothing is playing on return, for example audio that stopped while away, the player
        // menu is hidden so no idle controls are left showing.
        if(!PlayService.isplayingAudio){
            SettingLayout mSettingLayout = new SettingLayout(this);
            mSettingLayout.HideMenuMediaPlay();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never finishes the activity directly; it opens the confirm popup, and the activity
        // closes only through actionexit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           exitconfirmPopup();
        }
        // Returns false only for the two volume keys, so the system still adjusts the volume.
        // Every other key, back included, is reported as handled, and super.onKeyDown is never
        // called.
        return !((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                | (keyCode == KeyEvent.KEYCODE_VOLUME_UP));
    }


    // A FragmentPagerAdapter that returns the fragment of one surah per page,
    // from the last surah to the first.
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page's fragment reaches
         * RESUMED; pages kept nearby by the pager stay at STARTED.
         */
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Position p builds TabSurah(114 - p), e.g. 0 gives TabSurah114 and 112 gives TabSurah002.
         * The default case covers position 113, surah 1. This is called only when the fragment
         * manager has no fragment for that page yet.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment mfragment;

            switch (position){
                case 0: mfragment = new TabSurah114(); break;
                case 1: mfragment = new TabSurah113(); break;
                case 2: mfragment = new TabSurah112(); break;
                case 3: mfragment = new TabSurah111(); break;
                case 4: mfragment = new TabSurah110(); break;
                case 5: mfragment = new TabSurah109(); break;
                case 6: mfragment = new TabSurah108(); break;
                case 7: mfragment = new TabSurah107(); break;
                case 8: mfragment = new TabSurah106(); break;
                case 9: mfragment = new TabSurah105(); break;
                case 10: mfragment = new TabSurah104(); break;
                case 11: mfragment = new TabSurah103(); break;
                case 12: mfragment = new TabSurah102(); break;
                case 13: mfragment = new TabSurah101(); break;
                case 14: mfragment = new TabSurah100(); break;
                case 15: mfragment = new TabSurah099(); break;
                case 16: mfragment = new TabSurah098(); break;
                case 17: mfragment = new TabSurah097(); break;
                case 18: mfragment = new TabSurah096(); break;
                case 19: mfragment = new TabSurah095(); break;
                case 20: mfragment = new TabSurah094(); break;
                case 21: mfragment = new TabSurah093(); break;
                case 22: mfragment = new TabSurah092(); break;
                case 23: mfragment = new TabSurah091(); break;
                case 24: mfragment = new TabSurah090(); break;
                case 25: mfragment = new TabSurah089(); break;
                case 26: mfragment = new TabSurah088(); break;
                case 27: mfragment = new TabSurah087(); break;
                case 28: mfragment = new TabSurah086(); break;
                case 29: mfragment = new TabSurah085(); break;
                case 30: mfragment = new TabSurah084(); break;
                case 31: mfragment = new TabSurah083(); break;
                case 32: mfragment = new TabSurah082(); break;
                case 33: mfragment = new TabSurah081(); break;
                case 34: mfragment = new TabSurah080(); break;
                case 35: mfragment = new TabSurah079(); break;
                case 36: mfragment = new TabSurah078(); break;
                case 37: mfragment = new TabSurah077(); break;
                case 38: mfragment = new TabSurah076(); break;
                case 39: mfragment = new TabSurah075(); break;
                case 40: mfragment = new TabSurah074(); break;
                case 41: mfragment = new TabSurah073(); break;
                case 42: mfragment = new TabSurah072(); break;
                case 43: mfragment = new TabSurah071(); break;
                case 44: mfragment = new TabSurah070(); break;
                case 45: mfragment = new TabSurah069(); break;
                case 46: mfragment = new TabSurah068(); break;
                case 47: mfragment = new TabSurah067(); break;
                case 48: mfragment = new TabSurah066(); break;
                case 49: mfragment = new TabSurah065(); break;
                case 50: mfragment = new TabSurah064(); break;
                case 51: mfragment = new TabSurah063(); break;
                case 52: mfragment = new TabSurah062(); break;
                case 53: mfragment = new TabSurah061(); break;
                case 54: mfragment = new TabSurah060(); break;
                case 55: mfragment = new TabSurah059(); break;
                case 56: mfragment = new TabSurah058(); break;
                case 57: mfragment = new TabSurah057(); break;
                case 58: mfragment = new TabSurah056(); break;
                case 59: mfragment = new TabSurah055(); break;
                case 60: mfragment = new TabSurah054(); break;
                case 61: mfragment = new TabSurah053(); break;
                case 62: mfragment = new TabSurah052(); break;
                case 63: mfragment = new TabSurah051(); break;
                case 64: mfragment = new TabSurah050(); break;
                case 65: mfragment = new TabSurah049(); break;
                case 66: mfragment = new TabSurah048(); break;
                case 67: mfragment = new TabSurah047(); break;
                case 68: mfragment = new TabSurah046(); break;
                case 69: mfragment = new TabSurah045(); break;
                case 70: mfragment = new TabSurah044(); break;
                case 71: mfragment = new TabSurah043(); break;
                case 72: mfragment = new TabSurah042(); break;
                case 73: mfragment = new TabSurah041(); break;
                case 74: mfragment = new TabSurah040(); break;
                case 75: mfragment = new TabSurah039(); break;
                case 76: mfragment = new TabSurah038(); break;
                case 77: mfragment = new TabSurah037(); break;
                case 78: mfragment = new TabSurah036(); break;
                case 79: mfragment = new TabSurah035(); break;
                case 80: mfragment = new TabSurah034(); break;
                case 81: mfragment = new TabSurah033(); break;
                case 82: mfragment = new TabSurah032(); break;
                case 83: mfragment = new TabSurah031(); break;
                case 84: mfragment = new TabSurah030(); break;
                case 85: mfragment = new TabSurah029(); break;
                case 86: mfragment = new TabSurah028(); break;
                case 87: mfragment = new TabSurah027(); break;
                case 88: mfragment = new TabSurah026(); break;
                case 89: mfragment = new TabSurah025(); break;
                case 90: mfragment = new TabSurah024(); break;
                case 91: mfragment = new TabSurah023(); break;
                case 92: mfragment = new TabSurah022(); break;
                case 93: mfragment = new TabSurah021(); break;
                case 94: mfragment = new TabSurah020(); break;
                case 95: mfragment = new TabSurah019(); break;
                case 96: mfragment = new TabSurah018(); break;
                case 97: mfragment = new TabSurah017(); break;
                case 98: mfragment = new TabSurah016(); break;
                case 99: mfragment = new TabSurah015(); break;
                case 100: mfragment = new TabSurah014(); break;
                case 101: mfragment = new TabSurah013(); break;
                case 102: mfragment = new TabSurah012(); break;
                case 103: mfragment = new TabSurah011(); break;
                case 104: mfragment = new TabSurah010(); break;
                case 105: mfragment = new TabSurah009(); break;
                case 106: mfragment = new TabSurah008(); break;
                case 107: mfragment = new TabSurah007(); break;
                case 108: mfragment = new TabSurah006(); break;
                case 109: mfragment = new TabSurah005(); break;
                case 110: mfragment = new TabSurah004(); break;
                case 111: mfragment = new TabSurah003(); break;
                case 112: mfragment = new TabSurah002(); break;
                default: mfragment = new TabSurah001(); break;
            }
            return mfragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The page title uses getSurahName, while the title bar uses getTabSurahName; both
            // take the surah number 114 - position.
            int positiontab = 114-position;
            return new ParamService().getSurahName(positiontab);
        }


        @Override
        public int getCount() {
            // Fixes the page range at 0..113; every 114 - x and the 0/113 end checks in this class
            // depend on this count.
            return 114;
        }
    }

    public  void actionexit(){
        // Stops audio and hides the player menu before leaving, so playback does not outlive the
        // screen through PlayService's static state.
        if (PlayService.isplayingAudio) {
            PlayService.stopAudio();
            SettingLayout mSettingLayout = new SettingLayout(this);
            mSettingLayout.HideMenuMediaPlay();
        }
        // isfullScreen is static, so it is reset here to stop the next opening of this screen from
        // starting in fullscreen state.
        SettingLayout.isfullScreen = false;

       // The ad is shown before finish(); with no loaded ad the exit just logs and goes on.
       if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }

        finish();
    }

    public void exitconfirmPopup(){

        // inflate the layout of the popup window
            LayoutInflater inflaterbaca = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            // Builds the exit confirmation popup; the fourth constructor argument true makes it
            // focusable, so it receives touches and keys while open.
            View popupbaca = inflaterbaca.inflate(R.layout.popup_baca_surah_exit, null);
            final PopupWindow popupWindowbaca = new PopupWindow(
                    popupbaca, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
            popupWindowbaca.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindowbaca.setOutsideTouchable(true);

            // show the popup window
            // which view you pass in doesn't matter, it is only used for the window token
            popupWindowbaca.showAtLocation(popupbaca, Gravity.CENTER, 0, 0);
            popupWindowbaca.showAsDropDown(popupbaca);

            Button cancelbtn = (Button) popupbaca.findViewById(R.id.bacaanexit_btncancel);
            Button exitbtn = (Button) popupbaca.findViewById(R.id.bacaanexit_btnexit);

            cancelbtn.setOnClickListener(v -> popupWindowbaca.dismiss());
            // Exit dismisses the popup first and then calls actionexit, so the popup window is
            // gone before the activity finishes.
            exitbtn.setOnClickListener(v -> {
                popupWindowbaca.dismiss();
                actionexit();
            });

    }

    public void lastReadAction(final int surah, final int ayah) {

            // inflate the layout of the popup window
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(LAYOUT_INFLATER_SERVICE);
            // The three-argument PopupWindow constructor makes this popup non-focusable, unlike
            // the exit and input popups.
            View popupView2 = inflater.inflate(R.layout.popup_baca_terakhir, null);
            final PopupWindow popupWindow2 = new PopupWindow(
                    popupView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow2.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow2.setOutsideTouchable(true);

            // show the popup window
            // which view you pass in doesn't matter, it is only used for the window token
            popupWindow2.showAtLocation(popupView2, Gravity.CENTER, 0, 0);
            popupWindow2.showAsDropDown(popupView2);

            Button btnok = (Button) popupView2.findViewById(R.id.bacaanretakhir_btnok);
            Button btncancel = (Button) popupView2.findViewById(R.id.bacaanterakhir_btncancel);

            btncancel.setOnClickListener(v -> popupWindow2.dismiss());
            // OK saves the given surah and ayah as the last read position through FileManager,
            // closes the popup and confirms with a snackbar; cancel just closes it.
            btnok.setOnClickListener(v -> {
                new FileManager(SurahActivity.this).writeLastRead(surah,ayah);
                popupWindow2.dismiss();
                snackbar_surah("Data Terakhir diBaca sudah diUpdate");
            });

    }

    public void setResultDownload (int sura){

        // Sends the download result to the fragment of the page shown now, not the page for the
        // given sura, and records that page in post_tab.
        int tabCurrentPageIndex =  mViewPager.getCurrentItem();
        post_tab = tabCurrentPageIndex;
        FragmentInterface fragmentInterface = (FragmentInterface)mSectionsPagerAdapter.instantiateItem(mViewPager, tabCurrentPageIndex);
        fragmentInterface.resultAfterDownload(sura);
    }

    public void snackbar_surah(String message){
        // Anchors the snackbar to the surah_content CoordinatorLayout found in onCreate, so this
        // must not be called before onCreate has run.
        Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    private int dp(float value) {
        // Converts with COMPLEX_UNIT_SP, which scales by the display's scaledDensity (this
        // includes the user's font scale), then truncates to int. For example, 50 at scaledDensity
        // 2.0 gives 100 px, and 0 always gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    public void OnClickShare(Bitmap icon) {

        // A null bitmap skips all file work and shows a toast about low device memory instead.
        if (icon != null) {

            try {

                // Uses the cacheDir/idimages folder; mkdirs' result is not checked, and a folder
                // that already exists is fine.
                File file = new File(this.getCacheDir(), "idimages");
                file.mkdirs();


                // Writes to the same image.png each time, so each share overwrites the previous
                // image.
                FileOutputStream fOut = new FileOutputStream(file + "/image.png");
                icon.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.close();
                File imagePath = new File(this.getCacheDir(), "idimages");
                // The authority must match a FileProvider declared for this app, and its paths
                // must cover cacheDir/idimages. If not, getUriForFile throws
                // IllegalArgumentException, which the catch below logs.
                Uri contentUri = FileProvider.getUriForFile(this, "com.raltelin.qurankarim.my", new File(imagePath, "image.png"));

                if (contentUri != null) {

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Al-Quran dan Terjemahnya - Melayu");
                    // Grants the receiving app read access to the content URI; without it, the
                    // chosen app could not open the image.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // Wraps the send intent in a chooser so the user picks the target app each
                    // time.
                    startActivity(Intent.createChooser(shareIntent, "Choose an app"));

                }

            } catch (Exception e) {
                // Any failure in writing the file, getting the URI or starting the chooser is only
                // printed; the user gets no message.
                e.printStackTrace();
            }

        } else {
                Toast.makeText(getApplicationContext(),"Memory perangkat yang tersedia tidak cukup ",Toast.LENGTH_LONG).show();
        }

    }

}
