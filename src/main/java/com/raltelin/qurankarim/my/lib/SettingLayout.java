/*
 * Switches an activity's bottom area between a button menu and an audio player menu, and shows or
 * hides the recitation bar. Each change also adjusts a ViewPager's bottom padding to fit the
 * visible bars. Views are looked up by id on every call, so the activity's layout must contain
 * those ids or the calls fail with a null pointer. The static isfullScreen flag, which is not
 * changed here, decides whether the bottom bar shows at all. Both menu methods also write the
 * shared flags isshowMenuPlayer and PlayService.isSelectTabPlaying.
 */
package com.raltelin.qurankarim.my.lib;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.raltelin.qurankarim.my.R;

import islam.adhanalarm.source.praytime.Preferences;

public class SettingLayout {
    private Activity activity;
    private Preferences mPreferences; private int styletheme;
    public static boolean isfullScreen=false,isshowMenuPlayer=false;

    /**
     * The theme is read once here, so a later theme change reaches only new instances. Themes 15
     * and 16 get white icons and all others get black.
     */
    public SettingLayout(Activity activity){
        this.activity = activity;
        mPreferences = Preferences.getInstance(activity);
        this.styletheme = mPreferences.getStyleTheme();
    }

    /**
     * The audio menu is hidden in both cases. In full screen the whole bottom bar goes and the
     * titles pager loses its padding. Otherwise the button menu returns, with 50 sp of padding for
     * the bar.
     */
    public void HideMenuMediaPlay(){
        RelativeLayout relay_play_menu_bottom = (RelativeLayout) activity. findViewById(R.id.menu_bottom);
        LinearLayout menu_audio_play = (LinearLayout) activity. findViewById(R.id.menu_audio_play); menu_audio_play.setVisibility(View.GONE);
        LinearLayout menu_button = (LinearLayout) activity. findViewById(R.id.menu_button);
        if(isfullScreen) {
            relay_play_menu_bottom.setVisibility(View.GONE);
            ViewPager viewPagertitles = ((ViewPager) activity.findViewById(R.id.titles));
            viewPagertitles.setPadding(0, 0, 0, sp2Px( 0));
        } else {
            relay_play_menu_bottom.setVisibility(View.VISIBLE);
            menu_button.setVisibility(View.VISIBLE);
            ViewPager viewPagertitles = ((ViewPager) activity.findViewById(R.id.titles));
            viewPagertitles.setPadding(0, 0, 0, sp2Px( 50));
        }
        PlayService.isSelectTabPlaying=false; isshowMenuPlayer=false;
    }

    /**
     * Mirror of HideMenuMediaPlay: the button menu is hidden and the pause icon is reset in both
     * cases. In full screen the audio menu's visibility is left unchanged behind the hidden bar.
     */
    public void ShowMenuMediaPlayer(){
        RelativeLayout relay_play_menu_bottom = (RelativeLayout) activity. findViewById(R.id.menu_bottom);
        LinearLayout menu_audio_play = (LinearLayout) activity. findViewById(R.id.menu_audio_play);
        LinearLayout menu_button = (LinearLayout) activity. findViewById(R.id.menu_button); menu_button.setVisibility(View.GONE);
        Button btnPause = (Button) activity.findViewById(R.id.btnPause);
        if (styletheme==15 || styletheme==16){
            btnPause.setBackgroundResource(R.drawable.ic_pause_white);
        } else {
            btnPause.setBackgroundResource(R.drawable.ic_pause_black);
        }
        if(isfullScreen) {
            relay_play_menu_bottom.setVisibility(View.GONE);
            ViewPager viewPagertitles = ((ViewPager) activity.findViewById(R.id.titles));
            viewPagertitles.setPadding(0, 0, 0, sp2Px( 0));
        } else {
            relay_play_menu_bottom.setVisibility(View.VISIBLE);
            menu_audio_play.setVisibility(View.VISIBLE);
            ViewPager viewPagertitles = ((ViewPager) activity.findViewById(R.id.titles));
            viewPagertitles.setPadding(0, 0, 0, sp2Px( 50));
        }
        PlayService.isSelectTabPlaying=true; isshowMenuPlayer=true;
    }

    public void RepeatSurahButtonDefault(){
        Button btnmultiRepeat = (Button) activity.findViewById(R.id.btnmultiRepeat);
        if (styletheme==15 || styletheme==16){
            btnmultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_white);
        } else {
            btnmultiRepeat.setBackgroundResource(R.drawable.ic_multirepeat_black);
        }
    }

    /**
     * The 70 sp padding here and the 55 sp in hide_murottal leave room for the taller audio bar or
     * the shorter name row.
     */
    public void show_murottal(){
        ((LinearLayout)activity.findViewById(R.id.ln_audio_bar)).setVisibility(View.VISIBLE);
        ((LinearLayout)activity.findViewById(R.id.ln_audio_murottalname)).setVisibility(View.GONE);
        ((ViewPager) activity.findViewById(R.id.container)).setPadding(0, 0, 0, sp2Px(70));
    }
    public void hide_murottal(){
        ((LinearLayout)activity.findViewById(R.id.ln_audio_bar)).setVisibility(View.GONE);
        ((LinearLayout)activity.findViewById(R.id.ln_audio_murottalname)).setVisibility(View.VISIBLE);
        ((ViewPager) activity.findViewById(R.id.container)).setPadding(0, 0, 0, sp2Px(55));
    }
    private int sp2Px(float sp) { // scale-independent pixels to pixels
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, activity.getResources().getDisplayMetrics());
    }

}
