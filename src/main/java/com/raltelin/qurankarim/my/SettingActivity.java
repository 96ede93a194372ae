/*
 * A settings screen that reads stored options from the shared Preferences singleton, shows them,
 * and writes each change straight back from listeners, so there is no separate save step. Each
 * collapsible row flips its option panel between GONE and VISIBLE on tap. Choosing an entry in a
 * picker stores its index, collapses the panel and refreshes the label. Font size rows step the
 * stored size by one and clamp it to a fixed range. Picking a different theme asks for
 * confirmation in a popup, then stores it and relaunches the app's launch activity, because a
 * theme is applied only when an activity is created.
 */
package com.raltelin.qurankarim.my;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.raltelin.qurankarim.my.lib.PlayService;

import islam.adhanalarm.source.praytime.Preferences;

public class SettingActivity extends AppCompatActivity {
    /**
     * Settings store fetched at the start of onCreate; every listener and helper below reads and
     * writes through it, so it must be set before any of them run.
     */
    Preferences mPreferences;
    LinearLayout ln_tajwid,ln_setelantajwid,ln_optiontajwid,ln_infotajwid,ln_sizearabicfont,ln_sizefontlatin,ln_sizefontterjemah,ln_typearabicscript,
        ln_optionarabicscript,ln_optionpenerjemah, ln_btnsizefontterjemah,ln_btnsizefontlatin, ln_btnsizearabicfont, ln_optiontypearabicscript;
    CheckBox switchcolor_o, switchcolor_u, switchcolor_d, switchcolor_l, switchcolor_b, switchcolor_r, switchcolor_p, switchcolor_g;
    TextView txtscriptarabic, txttypescriptarabic, txtterjemah;
    /**
     * Script index read once at creation; it decides the initial label and whether the type row is
     * shown, and is not refreshed when setArabicScript stores a new value.
     */
    int arabicindex;
    View lineview;
    RelativeLayout rl_nomorayat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPreferences = Preferences.getInstance(this);

        // The theme must be chosen before super.onCreate and setContentView, or the inflated
        // layout would keep the previous style. Value 1 gives the green day style, 15 and 16 force
        // night mode with their own styles, and 11, which a theme button also offers, falls to the
        // default day style like any other value.
        int theme = mPreferences.getStyleTheme();
        switch (theme) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.GreenAppTheme);
                break;
            case 16:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDark);
                break;
            case 15:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeNord);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.AppTheme);
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Setting the navigation bar colour needs API 21 or newer, so older devices keep their
        // default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.BLACK);

        arabicindex = mPreferences.getArabicIndex();

        ln_tajwid = (LinearLayout)findViewById(R.id.ln_tajwid);

        //Fitur Tajwid
        //===================================================
        ln_setelantajwid = (LinearLayout)findViewById(R.id.ln_setelantajwid);
        ln_optiontajwid = (LinearLayout)findViewById(R.id.ln_optiontajwid);
        ln_infotajwid = (LinearLayout)findViewById(R.id.ln_infotajwid);
        switchcolor_o = (CheckBox)findViewById(R.id.switch_tajwidcolor_O);
        switchcolor_u = (CheckBox)findViewById(R.id.switch_tajwidcolor_U);
        switchcolor_d = (CheckBox)findViewById(R.id.switch_tajwidcolor_D);
        switchcolor_l = (CheckBox)findViewById(R.id.switch_tajwidcolor_L);
        switchcolor_b = (CheckBox)findViewById(R.id.switch_tajwidcolor_B);
        switchcolor_r = (CheckBox)findViewById(R.id.switch_tajwidcolor_R);
        switchcolor_p = (CheckBox)findViewById(R.id.switch_tajwidcolor_P);
        switchcolor_g = (CheckBox)findViewById(R.id.switch_tajwidcolor_G);
        //=========================================================

        //Fitur Script Arabic
        //=================================================================
        LinearLayout ln_arabic = (LinearLayout)findViewById(R.id.scriptarabic);
        txtscriptarabic = (TextView)findViewById(R.id.scriptarabic2);
        ln_optionarabicscript = (LinearLayout)findViewById(R.id.option_arabicscript);
        LinearLayout ln_optionarabic1 = (LinearLayout)findViewById(R.id.option1arabicscript);
        LinearLayout ln_optionarabic2 = (LinearLayout)findViewById(R.id.option2arabicscript);
        LinearLayout ln_optionarabic3 = (LinearLayout)findViewById(R.id.option3arabicscript);
        // The label is filled from the stored index before the panel is hidden, so the collapsed
        // row already names the current script.
        setTextArabicScript(arabicindex);
        ln_optionarabicscript.setVisibility(View.GONE);
        // Tapping the row only toggles the picker. The choice itself is made by the three option
        // rows below, each passing its fixed index to setArabicScript.
        ln_arabic.setOnClickListener(view -> {
            if(ln_optionarabicscript.getVisibility() == view.GONE){
                ln_optionarabicscript.setVisibility(View.VISIBLE);
            }else{
                ln_optionarabicscript.setVisibility(View.GONE);
            }
        });
        ln_optionarabic1.setOnClickListener(view -> setArabicScript(0));

        ln_optionarabic2.setOnClickListener(view -> setArabicScript(1));

        ln_optionarabic3.setOnClickListener(view -> setArabicScript(2));

        ln_typearabicscript = (LinearLayout)findViewById(R.id.ln_typescriptarabic);
        // The type row applies only to script index 0. setArabicScript repeats this rule when the
        // script is changed later.
        if(arabicindex == 0)
            ln_typearabicscript.setVisibility(View.VISIBLE);
        else
            ln_typearabicscript.setVisibility(View.GONE);

        LinearLayout ln_typearabic = (LinearLayout)findViewById(R.id.typescriptarabic);
        txttypescriptarabic = (TextView)findViewById(R.id.typescriptarabic2);
        ln_optiontypearabicscript = (LinearLayout)findViewById(R.id.option_typearabicscript);
        LinearLayout ln_optiontypearabic1 = (LinearLayout)findViewById(R.id.option1typearabicscript);
        LinearLayout ln_optiontypearabic2 = (LinearLayout)findViewById(R.id.option2typearabicscript);
        // The type label comes from its own stored index, which is kept apart from the script
        // index, so it survives switching scripts away from 0 and back.
        setTextTypeArabicScript(mPreferences.getArabicIndexUthmani());
        ln_optiontypearabicscript.setVisibility(View.GONE);
        ln_typearabic.setOnClickListener(view -> {
            if(ln_optiontypearabicscript.getVisibility() == view.GONE){
                ln_optiontypearabicscript.setVisibility(View.VISIBLE);
            }else{
                ln_optiontypearabicscript.setVisibility(View.GONE);
            }
        });
        ln_optiontypearabic1.setOnClickListener(view -> setTypeArabicScript(0));
        ln_optiontypearabic2.setOnClickListener(view -> setTypeArabicScript(1));
        //=================================================================

        lineview = findViewById(R.id.viewline_nomoraya);
        rl_nomorayat = (RelativeLayout)findViewById(R.id.relative_nomoraya);

        // The tajwid panel starts collapsed, and its checkboxes are filled from the store only
        // when the row is tapped.
        ln_optiontajwid.setVisibility(View.GONE);
        ln_setelantajwid.setOnClickListener(view -> {
            if(ln_optiontajwid.getVisibility() == view.GONE){
                ln_optiontajwid.setVisibility(View.VISIBLE);
            }else{
                ln_optiontajwid.setVisibility(View.GONE);
            }
            // Called on every tap, whether opening or closing, so the checkboxes show stored
            // values. Its setChecked calls fire the listeners set just below, which write the same
            // values back.
            setOptionTajwid();
        });
        // Each checkbox persists its own colour key as soon as it changes; nothing else reads
        // these boxes.
        switchcolor_o.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyO(isChecked));
        switchcolor_u.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyU(isChecked));
        switchcolor_d.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyD(isChecked));
        switchcolor_l.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyL(isChecked));
        switchcolor_b.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyB(isChecked));
        switchcolor_r.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyR(isChecked));
        switchcolor_p.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyP(isChecked));
        switchcolor_g.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setColorkeyG(isChecked));
        ln_infotajwid.setOnClickListener(view -> startActivity(new Intent(SettingActivity.this,TajwidActivity.class)));
        //=================================================================

        SwitchCompat switch_nomoraya = (SwitchCompat) findViewById(R.id.switch_nomoraya);
        // The switch is set from the store before its listener is attached, so this initial
        // setChecked does not write back.
        if(mPreferences.getAyaVisible())
            switch_nomoraya.setChecked(true);
        else
            switch_nomoraya.setChecked(false);
        switch_nomoraya.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setAyaVisible(isChecked));

        //Fitur Font Quran
        //================================================================
        ln_sizearabicfont = (LinearLayout)findViewById(R.id.ln_sizearabicfont);
        ln_btnsizearabicfont = (LinearLayout)findViewById(R.id.ln_btnsizearabicfont);
        ln_btnsizearabicfont.setVisibility(View.GONE);
        ln_sizearabicfont.setOnClickListener(view -> {
            if(ln_btnsizearabicfont.getVisibility() == view.GONE){
                ln_btnsizearabicfont.setVisibility(View.VISIBLE);
            }else{
                ln_btnsizearabicfont.setVisibility(View.GONE);
            }
        });
        Button btn_left = (Button)findViewById(R.id.btn_leftfontarabic);
        Button btn_right = (Button)findViewById(R.id.btn_rightfontarabic);
        TextView txt_zoomarabic = (TextView)findViewById(R.id.txt_fontarabic);
        // The stored size is cast to int for the label, so any fractional part is dropped from the
        // display.
        txt_zoomarabic.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getArabicSize()));
        btn_left.setOnClickListener(view -> {
            // Decrement first and clamp afterwards. For example, at 15 the store briefly holds 14,
            // then is reset to 15, so the lower bound is 15 and one tap below it leaves the size
            // unchanged.
            mPreferences.setArabicSize(mPreferences.getArabicSize() - 1);
            if (mPreferences.getArabicSize() < 15) {
                mPreferences.setArabicSize(15);
            }
            txt_zoomarabic.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getArabicSize()));
        });
        btn_right.setOnClickListener(view -> {
            // Same pattern upward: at 50 a tap stores 51, then resets to 50, which is the upper
            // bound.
            mPreferences.setArabicSize(mPreferences.getArabicSize() + 1);
            if (mPreferences.getArabicSize() > 50) {
                mPreferences.setArabicSize(50);
            }
            txt_zoomarabic.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getArabicSize()));
        });
        //================================================================

        //Transliterasi dan Terjemah
        //===========================================
        SwitchCompat switch_latin = (SwitchCompat) findViewById(R.id.switch_latin);
        if(mPreferences.getLatinVisible())
            switch_latin.setChecked(true);
        else
            switch_latin.setChecked(false);
        // Latin visibility is stored at once. The latin size controls below are shown whatever
        // this switch says.
        switch_latin.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setLatinVisible(isChecked));
        ln_sizefontlatin = (LinearLayout)findViewById(R.id.ln_sizelatinfont);
        ln_btnsizefontlatin = (LinearLayout)findViewById(R.id.ln_btnsizelatinfont);
        ln_btnsizefontlatin.setVisibility(View.GONE);
        ln_sizefontlatin.setOnClickListener(view -> {
            if(ln_btnsizefontlatin.getVisibility() == view.GONE){
                ln_btnsizefontlatin.setVisibility(View.VISIBLE);
            }else{
                ln_btnsizefontlatin.setVisibility(View.GONE);
            }
        });
        Button btn_left_latinfont = (Button)findViewById(R.id.btn_leftfontlatin);
        Button btn_right_latinfont= (Button)findViewById(R.id.btn_rightfontlatin);
        TextView txt_zoomlatin = (TextView)findViewById(R.id.txt_fontlatin);
        txt_zoomlatin.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getLatinSize()));
        btn_left_latinfont.setOnClickListener(view -> {
            // Latin size is kept between 12 and 30 with the same decrement-then-clamp order as the
            // Arabic size.
            mPreferences.setLatinSize(mPreferences.getLatinSize() - 1);
            if (mPreferences.getLatinSize() < 12) {
                mPreferences.setLatinSize(12);
            }
            txt_zoomlatin.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getLatinSize()));
        });
        btn_right_latinfont.setOnClickListener(view -> {
            mPreferences.setLatinSize(mPreferences.getLatinSize() + 1);
            if (mPreferences.getLatinSize() > 30) {
                mPreferences.setLatinSize(30);
            }
            txt_zoomlatin.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getLatinSize()));
        });

        SwitchCompat switch_terjemahan = (SwitchCompat) findViewById(R.id.switch_terjemahan);
        if(mPreferences.getArtiVisible())
            switch_terjemahan.setChecked(true);
        else
            switch_terjemahan.setChecked(false);
        switch_terjemahan.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setArtiVisible(isChecked));

        LinearLayout ln_terjemahan = (LinearLayout)findViewById(R.id.terjemahan);
        txtterjemah = (TextView)findViewById(R.id.terjemahan2);
        ln_optionpenerjemah = (LinearLayout)findViewById(R.id.option_penerjemh);
        LinearLayout ln_optionpenerjemah1 = (LinearLayout)findViewById(R.id.option1penerjemh);
        LinearLayout ln_optionpenerjemah2 = (LinearLayout)findViewById(R.id.option2penerjemh);
        // Reads the translator index from the store rather than from a field, so the label always
        // matches the last stored choice.
        setTextPenerjemah();
        ln_optionpenerjemah.setVisibility(View.GONE);
        ln_terjemahan.setOnClickListener(view -> {
            if(ln_optionpenerjemah.getVisibility() == view.GONE){
                ln_optionpenerjemah.setVisibility(View.VISIBLE);
            }else{
                ln_optionpenerjemah.setVisibility(View.GONE);
            }
            });
        // Option rows pass fixed indices 0 and 1; setTextPenerjemah treats 1 as one translator and
        // every other value as the other.
        ln_optionpenerjemah1.setOnClickListener(view -> setPenerjemah(0));
        ln_optionpenerjemah2.setOnClickListener(view -> setPenerjemah(1));

        ln_sizefontterjemah = (LinearLayout)findViewById(R.id.ln_sizefontterjemah);
        ln_btnsizefontterjemah = (LinearLayout)findViewById(R.id.ln_btnsizefontterjemah);
        ln_btnsizefontterjemah.setVisibility(View.GONE);
        ln_sizefontterjemah.setOnClickListener(view -> {
            if(ln_btnsizefontterjemah.getVisibility() == view.GONE){
                ln_btnsizefontterjemah.setVisibility(View.VISIBLE);
            }else{
                ln_btnsizefontterjemah.setVisibility(View.GONE);
            }
        });
        Button btn_left_jemahfont = (Button)findViewById(R.id.btn_leftfontjemah);
        Button btn_right_jemahfont= (Button)findViewById(R.id.btn_rightfontjemah);
        TextView txt_zoomjemah = (TextView)findViewById(R.id.txt_fontjemah);
        txt_zoomjemah.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getArtiSize()));
        btn_left_jemahfont.setOnClickListener(view -> {
            // Translation size uses the same 12 to 30 range and clamp order as the latin size.
            mPreferences.setArtiSize(mPreferences.getArtiSize() - 1);
            if (mPreferences.getArtiSize() < 12) {
                mPreferences.setArtiSize(12);
            }
            txt_zoomjemah.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getArtiSize()));
        });
        btn_right_jemahfont.setOnClickListener(view -> {
            mPreferences.setArtiSize(mPreferences.getArtiSize() + 1);
            if (mPreferences.getArtiSize() > 30) {
                mPreferences.setArtiSize(30);
            }
            txt_zoomjemah.setText(String.format(getResources().getString(R.string.font_size), (int) mPreferences.getArtiSize()));
        });
        //============================================

        //Tema Layout
        //=========================
        Button btn_theme11 = findViewById(R.id.btn_style11);
        Button btn_theme1 = findViewById(R.id.btn_style1);
        Button btn_theme15 = findViewById(R.id.btn_style15);
        Button btn_theme16 = findViewById(R.id.btn_style16);
        // Each button passes its theme number straight to alertdialogStyle. These numbers must
        // match the cases in the switch at the top of onCreate, or the choice lands on the default
        // style.
        btn_theme11.setOnClickListener(view -> alertdialogStyle(11));
        btn_theme1.setOnClickListener(view -> alertdialogStyle(1));
        btn_theme15.setOnClickListener(view -> alertdialogStyle(15));
        btn_theme16.setOnClickListener(view -> alertdialogStyle(16));
        //===========================

        //Screen Timeout
        //=============================
        SwitchCompat switch_led = (SwitchCompat) findViewById(R.id.switch_screentimeout);
        if(mPreferences.getScreenTimeOut())
            switch_led.setChecked(true);
        else
            switch_led.setChecked(false);
        switch_led.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setScreenTimeOut(isChecked));
        //=============================

        //Sensitive
        //=============================
        SwitchCompat switch_senstive = (SwitchCompat) findViewById(R.id.switch_sensitive);
        if(mPreferences.getShortOnClick())
            switch_senstive.setChecked(true);
        else
            switch_senstive.setChecked(false);
        switch_senstive.setOnCheckedChangeListener((buttonView, isChecked) -> mPreferences.setShortOnClick(isChecked));
        //=============================

        //Rating
        //=======
        LinearLayout btn_rating = findViewById(R.id.rating);
        // The rating popup is inflated fresh on every tap, so its buttons are wired again each
        // time it opens.
        btn_rating.setOnClickListener(view -> {
            LayoutInflater inflate_rating = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflate_rating.inflate(R.layout.popup_rating, null);
            // The popup fills the parent in both directions, and its transparent background lets
            // the inflated layout draw its own look.
            final PopupWindow window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setOutsideTouchable(true);
            window.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            window.showAsDropDown(popupView);
            Button btn_destayhere = popupView.findViewById(R.id.rating_btncancel);
            Button btn_lanjut = popupView.findViewById(R.id.rating_btnlanjut);
            btn_destayhere.setOnClickListener(view13 -> window.dismiss());
            btn_lanjut.setOnClickListener(view12 -> {
                // Opens the store listing through whatever app handles ACTION_VIEW for that
                // address, then closes the popup.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.raltelin.quran"));
                startActivity(i);
                window.dismiss();
            });
        });
        //===============

        //Info
        //===============
        LinearLayout btn_popinfo = findViewById(R.id.popup_info);
        btn_popinfo.setOnClickListener(view -> startActivity(new Intent(SettingActivity.this,InfoActivity.class)));
        //===============

        //Navigasi
        //===============
        Button btn_setelannavigatebefore = findViewById(R.id.btn_setelannavigatebefore);
        // The on-screen back button only finishes this screen. Values are already stored, so
        // nothing is lost.
        btn_setelannavigatebefore.setOnClickListener(view -> finish());
        //===============
    }

    /**
     * Returns at once when the requested theme is already the stored one, so tapping the active
     * theme shows no popup and causes no restart.
     */
    public void alertdialogStyle(final int jenis){
        if(mPreferences.getStyleTheme() == jenis) return;

        LayoutInflater inflate_info = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflate_info.inflate(R.layout.popup_themechange, null);
        final PopupWindow window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        window.showAsDropDown(popupView);
        Button btn_destayhere = popupView.findViewById(R.id.ubahtema_btncancel);
        Button btn_info = popupView.findViewById(R.id.ubahtema_btnok);
        btn_destayhere.setOnClickListener(view -> window.dismiss());
        // On confirm, playback is stopped before the relaunch so audio does not go on under a
        // screen that is being replaced.
        btn_info.setOnClickListener(view -> {
            if(PlayService.isplayingAudio)
                PlayService.stopAudio();
            // The app theme flag is set to 1 together with the chosen style number, and both must
            // be stored before the relaunch so the new activities read them in their onCreate.
            mPreferences.setAppTheme(1);
            mPreferences.setStyleTheme(jenis);
            window.dismiss();
            // Rebuilds the launch activity's intent from the package manager. CLEAR_TOP and
            // NEW_TASK bring it back to the front of a task so it is created again with the new
            // theme.
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mStartActivity);
        });
    }

    //Arabic Script
    //=============
    public void setArabicScript(int pil){
        // Stores the new index first, so setTextArabicScript and any screen reading the store see
        // the same value. The picker is then collapsed.
        mPreferences.setArabicIndex(pil);
        ln_optionarabicscript.setVisibility(View.GONE);
        // The type row is shown only for index 0, matching the check in onCreate.
        if(pil == 0)
            ln_typearabicscript.setVisibility(View.VISIBLE);
        else
            ln_typearabicscript.setVisibility(View.GONE);
        setTextArabicScript(pil);
    }

    /**
     * Maps an index to a label: 2 is simple, 0 is uthmani, and any other value, including
     * out-of-range ones, shows indopak.
     */
    public void setTextArabicScript(int index){
        if(index == 2)
            txtscriptarabic.setText(R.string.simple);
        else if(index == 0)
            txtscriptarabic.setText(R.string.uthmani);
        else
            txtscriptarabic.setText(R.string.indopak);
    }
    //=================================

    //Type Arabic Script
    //=================
    public void setTypeArabicScript(int pil){
        // Stores the type index, collapses its picker and updates the label. The script index is
        // left as it is.
        mPreferences.setArabicIndexUthmani(pil);
        ln_optiontypearabicscript.setVisibility(View.GONE);
        setTextTypeArabicScript(pil);
    }

    /**
     * Index 1 shows the semi-bold label. Any other value, including 0, shows the default label.
     */
    public void setTextTypeArabicScript(int index){
        if(index == 1)
            txttypescriptarabic.setText("UthmanicHafs1B Ver12 (Semi Bold)");
        else
            txttypescriptarabic.setText("UthmanicHafs1 Ver12 (default)");
    }
    //===================

    //Tajwid
    //================
    public void setOptionTajwid(){
        // Copies each stored colour key into its checkbox. Since the listeners are already
        // attached, each setChecked call also writes its value back to the store unchanged.
        if(mPreferences.getColorkeyO())
            switchcolor_o.setChecked(true);
        else
            switchcolor_o.setChecked(false);

        if(mPreferences.getColorkeyU())
            switchcolor_u.setChecked(true);
        else
            switchcolor_u.setChecked(false);

        if(mPreferences.getColorkeyD())
            switchcolor_d.setChecked(true);
        else
            switchcolor_d.setChecked(false);

        if(mPreferences.getColorkeyL())
            switchcolor_l.setChecked(true);
        else
            switchcolor_l.setChecked(false);

        if(mPreferences.getColorkeyB())
            switchcolor_b.setChecked(true);
        else
            switchcolor_b.setChecked(false);

        if(mPreferences.getColorkeyR())
            switchcolor_r.setChecked(true);
        else
            switchcolor_r.setChecked(false);

        if(mPreferences.getColorkeyP())
            switchcolor_p.setChecked(true);
        else
            switchcolor_p.setChecked(false);

        if(mPreferences.getColorkeyG())
            switchcolor_g.setChecked(true);
        else
            switchcolor_g.setChecked(false);
    }
    //================

    //Penerjemah
    //==========

    public void setPenerjemah(int pil){
        // Stores the translator index, collapses the picker, then relabels from the store.
        mPreferences.setArtiIndex(pil);
        ln_optionpenerjemah.setVisibility(View.GONE);
        setTextPenerjemah();
    }

    public void setTextPenerjemah(){
        // Index 1 shows the jalalin label and any other stored value shows kemenag, so an unknown
        // index falls back to kemenag.
        if(mPreferences.getArtiIndex() == 1)
            txtterjemah.setText(R.string.jalalin);
        else
            txtterjemah.setText(R.string.kemenag);
    }
    //================


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onBackPressed. Every other key code reaches the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then finish closes the screen.
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen instead of moving to a parent activity, and returning
        // true marks the event as handled.
        finish();
        return true;
    }
}
