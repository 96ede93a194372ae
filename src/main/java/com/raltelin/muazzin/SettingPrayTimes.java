/*
 * Builds the prayer-time settings screen: it applies a stored theme, asks for location permission
 * if neither location permission is held, and wires four collapsible option groups for time
 * format, calculation method, madhab and high-latitude rule. Each group has a header row that
 * shows or hides its option panel. Tapping an option writes an integer index to mPreferences,
 * collapses the panel and calls the matching setText method. That method reads the index back from
 * mPreferences and picks the label string, so the stored value and the shown text stay in step.
 * The navigate-before button closes the screen; each choice is already stored when it is tapped.
 */
package com.raltelin.muazzin;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.raltelin.qurankarim.my.R;

import islam.adhanalarm.source.praytime.Preferences;

public class SettingPrayTimes extends AppCompatActivity {
    /**
     * These labels are fields, not locals, because the setText methods rewrite them after onCreate
     * returns; they must be assigned by findViewById before their first setText call or that call
     * dereferences null.
     */
    TextView txttimeformat, txtmadhab, txthighlatitude, txtcalculated;
    LinearLayout ln_optioncalculated;

    /**
     * Assigned at the very start of onCreate; the theme switch and every setText and option
     * listener read it, so nothing that touches it may run earlier.
     */
    private Preferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mPreferences = Preferences.getInstance(this);
        // Style index 15 or 16 forces night mode with the Nord or Dark style, and 1 forces day
        // mode with the green style. Any other stored value, for example 3, falls to default: day
        // mode with AppTheme.
        switch (mPreferences.getStyleTheme()){
            case 15:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeNord);
                break;
            case 16:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                setTheme(R.style.AppThemeDark);
                break;
            case 1 :
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.GreenAppTheme);
                break;
            default :
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                setTheme(R.style.AppTheme);
        }
        // setTheme has to run before super.onCreate and setContentView, otherwise the inflated
        // layout would be styled with the manifest theme instead of the stored one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pray_times);

        // The request is made only when both fine and coarse location are denied; if either one is
        // granted, nothing is asked. 101 is the request code the system passes back with the
        // result.
        if (ActivityCompat.checkSelfPermission(SettingPrayTimes.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(SettingPrayTimes.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permission = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            ActivityCompat.requestPermissions(SettingPrayTimes.this, permission, 101);
        }

        // Window.setNavigationBarColor exists only from API 21 (Lollipop), so older devices skip
        // it and keep their default bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        LinearLayout lv_timeformat = (LinearLayout) findViewById(R.id.lv_timeformat);
        txttimeformat = (TextView)findViewById(R.id.txt_timeformat);
        LinearLayout option_timeformat = (LinearLayout)findViewById(R.id.option_timeformat) ;
        LinearLayout option12timeformat = (LinearLayout)findViewById(R.id.option12timeformat) ;
        LinearLayout option24timeformat = (LinearLayout)findViewById(R.id.option24timeformat) ;
        // The label is filled from the stored index before any tap, so the screen opens showing
        // the saved choice.
        setTextTimeFormat();
        // Every option panel starts collapsed each time the activity is created, whatever state
        // the layout declares.
        option_timeformat.setVisibility(View.GONE);
        // The header toggles its panel: GONE becomes VISIBLE, and any other state (VISIBLE or
        // INVISIBLE) becomes GONE.
        lv_timeformat.setOnClickListener(v -> {
            if (option_timeformat.getVisibility() == View.GONE){
                option_timeformat.setVisibility(View.VISIBLE);
            }
            else{
                option_timeformat.setVisibility(View.GONE);
            }
        });
        option12timeformat.setOnClickListener(v -> {
            // Index 0 means 12-hour and 1 means 24-hour; setTextTimeFormat decodes the same pair,
            // so the two must change together.
            mPreferences.setDateFormatIndex(0);
            option_timeformat.setVisibility(View.GONE);
            setTextTimeFormat();
        });
        option24timeformat.setOnClickListener(v -> {
            mPreferences.setDateFormatIndex(1);
            option_timeformat.setVisibility(View.GONE);
            setTextTimeFormat();
        });

        LinearLayout lv_calculatedmethod = (LinearLayout) findViewById(R.id.lv_calculatedmethod);
        txtcalculated = (TextView)findViewById(R.id.txt_calculated);
        // Unlike the other panels this one is kept in a field, because setCalculatedMethod, which
        // runs outside onCreate, has to hide it.
        ln_optioncalculated = (LinearLayout)findViewById(R.id.option_calculated) ;
        LinearLayout option1calculated = (LinearLayout)findViewById(R.id.option1calculated) ;
        LinearLayout option2calculated = (LinearLayout)findViewById(R.id.option2calculated) ;
        LinearLayout option3calculated = (LinearLayout)findViewById(R.id.option3calculated) ;
        LinearLayout option4calculated = (LinearLayout)findViewById(R.id.option4calculated) ;
        LinearLayout option5calculated = (LinearLayout)findViewById(R.id.option5calculated) ;
        LinearLayout option6calculated = (LinearLayout)findViewById(R.id.option6calculated) ;
        LinearLayout option7calculated = (LinearLayout)findViewById(R.id.option7calculated) ;
        LinearLayout option8calculated = (LinearLayout)findViewById(R.id.option8calculated) ;
        LinearLayout option9calculated = (LinearLayout)findViewById(R.id.option9calculated) ;
        LinearLayout option10calculated = (LinearLayout)findViewById(R.id.option10calculated) ;
        LinearLayout option11calculated = (LinearLayout)findViewById(R.id.option11calculated) ;
        setTextCalculated();
        ln_optioncalculated.setVisibility(View.GONE);
        lv_calculatedmethod.setOnClickListener(v -> {
            if (ln_optioncalculated.getVisibility() == View.GONE){
                ln_optioncalculated.setVisibility(View.VISIBLE);
            }
            else{
                ln_optioncalculated.setVisibility(View.GONE);
            }
        });
        // The eleven rows map in order to indices 0 through 10, the same order setTextCalculated
        // uses for labels. For example, option5calculated stores 4, which shows the dubai string.
        option1calculated.setOnClickListener(v -> setCalculatedMethod(0));
        option2calculated.setOnClickListener(v -> setCalculatedMethod(1));
        option3calculated.setOnClickListener(v -> setCalculatedMethod(2));
        option4calculated.setOnClickListener(v -> setCalculatedMethod(3));
        option5calculated.setOnClickListener(v -> setCalculatedMethod(4));
        option6calculated.setOnClickListener(v -> setCalculatedMethod(5));
        option7calculated.setOnClickListener(v -> setCalculatedMethod(6));
        option8calculated.setOnClickListener(v -> setCalculatedMethod(7));
        option9calculated.setOnClickListener(v -> setCalculatedMethod(8));
        option10calculated.setOnClickListener(v -> setCalculatedMethod(9));
        option11calculated.setOnClickListener(v -> setCalculatedMethod(10));


        LinearLayout lv_madhabmethod = (LinearLayout) findViewById(R.id.lv_madhabmethod);
        txtmadhab = (TextView)findViewById(R.id.txt_madhab);
        LinearLayout option_madhabformat = (LinearLayout)findViewById(R.id.option_madhabformat) ;
        LinearLayout option1madhab = (LinearLayout)findViewById(R.id.option1madhab) ;
        LinearLayout option2madhab = (LinearLayout)findViewById(R.id.option2madhab) ;
        setTextMadhab();
        option_madhabformat.setVisibility(View.GONE);
        lv_madhabmethod.setOnClickListener(v -> {
            if (option_madhabformat.getVisibility() == View.GONE){
                option_madhabformat.setVisibility(View.VISIBLE);
            }
            else{
                option_madhabformat.setVisibility(View.GONE);
            }
        });
        option1madhab.setOnClickListener(v -> {
            // 0 stores the Shafi choice and 1 the Hanafi choice, matching the test in
            // setTextMadhab.
            mPreferences.setMadhabMethodName(0);
            option_madhabformat.setVisibility(View.GONE);
            setTextMadhab();
        });
        option2madhab.setOnClickListener(v -> {
            mPreferences.setMadhabMethodName(1);
            option_madhabformat.setVisibility(View.GONE);
            setTextMadhab();
        });

        LinearLayout lv_highlatitude = (LinearLayout) findViewById(R.id.lv_highlatitude);
        txthighlatitude = (TextView)findViewById(R.id.txt_highlatitude);
        LinearLayout option_highlatitude = (LinearLayout)findViewById(R.id.option_highlatitude) ;
        LinearLayout option1highlatitude = (LinearLayout)findViewById(R.id.option1highlatitude) ;
        LinearLayout option2highlatitude = (LinearLayout)findViewById(R.id.option2highlatitude) ;
        LinearLayout option3highlatitude = (LinearLayout)findViewById(R.id.option3highlatitude) ;
        setTextHighLatitude();
        option_highlatitude.setVisibility(View.GONE);
        lv_highlatitude.setOnClickListener(v -> {
            if (option_highlatitude.getVisibility() == View.GONE){
                option_highlatitude.setVisibility(View.VISIBLE);
            }
            else{
                option_highlatitude.setVisibility(View.GONE);
            }
        });
        option1highlatitude.setOnClickListener(v -> {
            // 0, 1 and 2 correspond to middle of the night, seventh of the night and twilight
            // angle in setTextHighLatitude.
            mPreferences.setHighLatitudeMethodName(0);
            option_highlatitude.setVisibility(View.GONE);
            setTextHighLatitude();
        });
        option2highlatitude.setOnClickListener(v -> {
            mPreferences.setHighLatitudeMethodName(1);
            option_highlatitude.setVisibility(View.GONE);
            setTextHighLatitude();
        });
        option3highlatitude.setOnClickListener(v -> {
            mPreferences.setHighLatitudeMethodName(2);
            option_highlatitude.setVisibility(View.GONE);
            setTextHighLatitude();
        });


        Button btn_navigatebefore = (Button)findViewById(R.id.btn_setelannavigatebefore) ;
        // Closing needs no save step, because each option listener has already written its value
        // to mPreferences.
        btn_navigatebefore.setOnClickListener(v -> finish());
    }
    /**
     * Only index 0 gives the 12-hour text; any other stored value, not just 1, shows the 24-hour
     * text.
     */
    public void setTextTimeFormat()
    {
        if (mPreferences.getDateFormatIndex() == 0){
            txttimeformat.setText(R.string.time_format12);
        }
        else {
            txttimeformat.setText(R.string.time_format24);
        }
    }
    /**
     * Only 0 shows Shafi; every non-zero value shows Hanafi.
     */
    public void setTextMadhab()
    {
        if (mPreferences.getMadhabMethodName() == 0){
            txtmadhab.setText(R.string.shafi);
        }
        else {
            txtmadhab.setText(R.string.hanafi);
        }
    }
    /**
     * The preference is read up to twice. Any value other than 0 or 1, including an out-of-range
     * one like 5, shows the twilight-angle label.
     */
    public void setTextHighLatitude()
    {
        if (mPreferences.getHighLatitudeMethodName() == 0){
            txthighlatitude.setText(R.string.middle_of_the_night);
        }
        else if (mPreferences.getHighLatitudeMethodName() == 1){
            txthighlatitude.setText(R.string.seventh_of_the_night);
        }
        else {
            txthighlatitude.setText(R.string.twilight_angle);
        }
    }
    /**
     * Shared handler for all eleven calculation rows; i is the stored index 0 to 10.
     */
    public void setCalculatedMethod(int i)
    {
        // The value is stored before setTextCalculated runs, because that method reads the label
        // choice back from mPreferences rather than from i.
        mPreferences.setCalculationMethodName(i);
        ln_optioncalculated.setVisibility(View.GONE);
        setTextCalculated();
    }
    public void setTextCalculated()
    {
        // A stored value outside 0 to 10 hits the empty default and leaves the label unchanged, so
        // it keeps whatever text it last had, for example the text from the layout.
        switch (mPreferences.getCalculationMethodName()) {
            case 0:
                txtcalculated.setText(R.string.muslim_world_league);
                break;
            case 1:
                txtcalculated.setText(R.string.egyptian);
                break;
            case 2:
                txtcalculated.setText(R.string.karachi);
                break;
            case 3:
                txtcalculated.setText(R.string.umm_al_qura);
                break;
            case 4:
                txtcalculated.setText(R.string.dubai);
                break;
            case 5:
                txtcalculated.setText(R.string.moon_sighting_comittee);
                break;
            case 6:
                txtcalculated.setText(R.string.northamerica);
                break;
            case 7:
                txtcalculated.setText(R.string.kuwait);
                break;
            case 8:
                txtcalculated.setText(R.string.qatar);
                break;
            case 9:
                txtcalculated.setText(R.string.singapore);
                break;
            case 10 :
                txtcalculated.setText(R.string.other);
                break;
            default:
                break;
        }
    }

    /**
     * Back goes through onBackPressed. Every other key reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true after onBackPressed consumes the back key-down, so the superclass never
        // receives it.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
