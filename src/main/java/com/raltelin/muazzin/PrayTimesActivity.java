/*
 * Shows one day's prayer screen: six prayer rows, the next prayer and its time, the stored
 * locality, and Hijri and Gregorian dates, read from a Schedule and the shared Preferences
 * instance. refrehSchedule redraws all of these. It runs on create, on every resume, after a
 * location lookup and when a prayer popup is confirmed, and it ends by calling
 * StartNotificationReceiver.setNext. Tapping a prayer row opens a popup that writes that prayer's
 * notification mode and minute offset straight into Preferences, keyed by a prayer index from 0 to
 * 5. The refresh button resolves the position through GPSTracker and Geocoder, saves coordinates
 * and locality, then redraws. A banner ad sized to the screen width follows the activity
 * lifecycle, and the location helpers are stopped on pause, destroy and each explicit exit.
 */
package com.raltelin.muazzin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.raltelin.qurankarim.my.R;
import com.raltelin.qurankarim.my.lib.PlayService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import islam.adhanalarm.source.praytime.Preferences;
import islam.adhanalarm.source.praytime.Schedule;
import islam.adhanalarm.source.praytime.receiver.StartNotificationReceiver;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PrayTimesActivity extends AppCompatActivity {

    private AdView adView;
    /**
     * Holds the theme code, per-prayer alarm modes and minute offsets, and the locality; both the
     * popup handlers and refrehSchedule read and write it.
     */
    private Preferences mPreferences;

    /**
     * Views of the most recently opened prayer popup. Each popupNotify call reassigns them, and
     * that popup's click handlers reach them through these fields rather than through locals.
     */
    LinearLayout lnbtnadjusted, optionnotify;

    TextView textnotify;

    Schedule schedule;
    /**
     * Stays null until the refresh button is used, as sps does until the qibla row is tapped;
     * stopAccessLocation relies on those null checks.
     */
    GPSTracker gps;
    PopupCompass sps;

    TextView txthijrdate, txtmasehidate, txtlocation, txtwaktuberikut, txtpukulberikut;
    TextView jamfajar, jamterbit, jamdhuhur, jamashar, jammaghrib, jamisha;
    TextView notifyfajar, notifyterbit, notifydhuhur, notifyashar, notifymaghrib, notifyisha;
    TextView txtadjusted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mPreferences = Preferences.getInstance(this);

        // Theme codes 1, 15 and 16 pick a style and night mode; any other stored value falls back
        // to the light AppTheme. setTheme runs before super.onCreate and setContentView so the
        // inflated layout uses the chosen style.
        int theme = mPreferences.getStyleTheme();
        switch (theme){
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
        setContentView(R.layout.activity_pray_times);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, initializationStatus -> {
        });

        FrameLayout adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.bannerunit));
        adContainer.addView(adView);
        // The AdView must be in its container before loadBanner sets its size and starts the
        // request.
        loadBanner();

        mPreferences = Preferences.getInstance(this);

        //check permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks for both location permissions only when neither is held; the answer comes back
            // in onRequestPermissionsResult under the same request code 101.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }

        // setNavigationBarColor exists only from API 21, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        schedule = new Schedule(this);

        txtlocation = findViewById(R.id.text_location);
        txthijrdate = findViewById(R.id.text_hijrdate);
        txtmasehidate = findViewById(R.id.text_masehidate);
        txtwaktuberikut = findViewById(R.id.text_waktuberikutnya);
        txtpukulberikut = findViewById(R.id.text_pukulberikutnya);

        jamfajar = findViewById(R.id.jam_fajar);
        jamterbit = findViewById(R.id.jam_terbit);
        jamdhuhur = findViewById(R.id.jam_dhuhur);
        jamashar = findViewById(R.id.jam_ashar);
        jammaghrib = findViewById(R.id.jam_maghrib);
        jamisha = findViewById(R.id.jam_isha);

        notifyfajar = findViewById(R.id.notify_fajar);
        notifyterbit = findViewById(R.id.notify_terbit);
        notifydhuhur = findViewById(R.id.notify_dhuhur);
        notifyashar = findViewById(R.id.notify_ashar);
        notifymaghrib = findViewById(R.id.notify_maghrib);
        notifyisha = findViewById(R.id.notify_isha);

        // Runs after every TextView above is bound, since refrehSchedule writes to each of them.
        refrehSchedule();

        ImageButton imgrefresh = findViewById(R.id.refresh_location);
        imgrefresh.setOnClickListener(v -> getLastLocation());
        ImageButton imgsetting = findViewById(R.id.settings_praytimes);
        imgsetting.setOnClickListener(v -> {
            Intent settings = new Intent(PrayTimesActivity.this, SettingPrayTimes.class);
            startActivity(settings);
        });

        TableRow tblfajar = findViewById(R.id.tbl_fajar);
        TableRow tblterbit = findViewById(R.id.tbl_terbit);
        TableRow tbldhuhur = findViewById(R.id.tbl_dhuhur);
        TableRow tblashar = findViewById(R.id.tbl_ashar);
        TableRow tblmaghrib = findViewById(R.id.tbl__maghrib);
        TableRow tblisha= findViewById(R.id.tbl_isha);

        // Each row passes the prayer index used throughout this class: 0 Subuh, 1 Terbit, 2 Dhuhr,
        // 3 Asr, 4 Maghrib, 5 Isha, matching prayerString and the getPrayerTimes calls.
        tblfajar.setOnClickListener(v -> popupNotify(0));
        tblterbit.setOnClickListener(v -> popupNotify(1));
        tbldhuhur.setOnClickListener(v -> popupNotify(2));
        tblashar.setOnClickListener(v -> popupNotify(3));
        tblmaghrib.setOnClickListener(v -> popupNotify(4));
        tblisha.setOnClickListener(v -> popupNotify(5));

        LinearLayout lnqibla = findViewById(R.id.ln_qibla);
        lnqibla.setOnClickListener(v -> {
            // A fresh PopupCompass replaces sps on every tap, so stopAccessLocation reaches only
            // the latest one.
            sps = new PopupCompass(this);
            sps.showPopup();
        });

        Button btnexit=findViewById(R.id.btn_praytimesnavigatebefore);
        btnexit.setOnClickListener(view -> {
            if(PlayService.isplayingAudio) {
                PlayService.stopAudio();
            }
            // Location helpers are stopped before finish so they do not outlive the screen.
            stopAccessLocation();
            finish();
        });
    }

    /**
     * Builds a full-screen popup for one prayer index. The notification mode and offset are saved
     * to Preferences the moment an option or arrow is tapped; the confirm button only redraws and
     * closes.
     */
    public void popupNotify(int prayer){
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_notify, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        popupWindow.showAsDropDown(popupView);

        TextView textprayname =popupView.findViewById(R.id.text_prayname);
        textprayname.setText(prayerString(prayer));
        textnotify =popupView.findViewById(R.id.text_notify);
        // The row label is filled from the stored mode, so reopening a popup shows the last saved
        // choice.
        textnotify.setText(notifyString(mPreferences.getAlarmAdvanced(prayer)));
        optionnotify = popupView.findViewById(R.id.option_notify);
        optionnotify.setVisibility(View.GONE);
        LinearLayout lnnotify = popupView.findViewById(R.id.ln_notify);
        lnnotify.setOnClickListener(v -> {
            if(optionnotify.getVisibility()==View.GONE){
                optionnotify.setVisibility(View.VISIBLE);
            }else{
                optionnotify.setVisibility(View.GONE);
            }
        });
        LinearLayout op1 = popupView.findViewById(R.id.option1notify);
        op1.setOnClickListener(view -> {
            // Stores mode 0 for this prayer; op2 stores 1 and op3 stores 2. notifyString maps 0 to
            // "Tiada Notifikasi", 2 to "Notifikasi + Adhan" and every other value to "Notifikasi
            // Sahaja".
            mPreferences.setAlarmAdvanced(0, prayer);
            textnotify.setText(notifyString(mPreferences.getAlarmAdvanced(prayer)));
            optionnotify.setVisibility(View.GONE);
        });
        LinearLayout op2 = popupView.findViewById(R.id.option2notify);
        op2.setOnClickListener(view -> {
            mPreferences.setAlarmAdvanced(1, prayer);
            textnotify.setText(notifyString(mPreferences.getAlarmAdvanced(prayer)));
            optionnotify.setVisibility(View.GONE);
        });
        LinearLayout op3 = popupView.findViewById(R.id.option3notify);
        // Sunrise has no adhan option
        if(prayer==1){
            op3.setVisibility(View.GONE);
        }else{
            op3.setVisibility(View.VISIBLE);
        }
        op3.setOnClickListener(view -> {
            mPreferences.setAlarmAdvanced(2, prayer);
            textnotify.setText(notifyString(mPreferences.getAlarmAdvanced(prayer)));
            optionnotify.setVisibility(View.GONE);
        });

        txtadjusted =popupView.findViewById(R.id.txt_adjusted);
        // An offset of 0 shows the label "default"; any other value is formatted into the
        // txt_adjustment string.
        if(mPreferences.getOffsetMinutesAdvanced(prayer)==0) {
            txtadjusted.setText("default");
        }else {
            txtadjusted.setText(String.format(getString(R.string.txt_adjustment), mPreferences.getOffsetMinutesAdvanced(prayer)));
        }
        lnbtnadjusted=popupView.findViewById(R.id.ln_btnadjuted);
        lnbtnadjusted.setVisibility(View.GONE);
        LinearLayout lnadjusted = popupView.findViewById(R.id.ln_adjusted);
        lnadjusted.setOnClickListener(v -> {
            if(lnbtnadjusted.getVisibility()==View.GONE){
                lnbtnadjusted.setVisibility(View.VISIBLE);
            }else{
                lnbtnadjusted.setVisibility(View.GONE);
            }
        });
        Button btnleftadjusted =popupView.findViewById(R.id.btn_leftadjusted);
        btnleftadjusted.setOnClickListener(v -> {
            // Shifts the stored offset by one minute, with no bound in this code. Starting from 0,
            // one right press stores 1 and shows txt_adjustment formatted with 1; a left press
            // then brings it back to 0 and the label to "default". The value is read back after
            // writing, so the label shows what Preferences kept.
            mPreferences.setOffsetMinutesAdvanced(mPreferences.getOffsetMinutesAdvanced(prayer) - 1,prayer);
            if(mPreferences.getOffsetMinutesAdvanced(prayer)==0) {
                txtadjusted.setText("default");
            }else {
                txtadjusted.setText(String.format(getString(R.string.txt_adjustment), mPreferences.getOffsetMinutesAdvanced(prayer)));
            }
        });
        Button btnrightadjusted =popupView.findViewById(R.id.btn_rightadjusted);
        btnrightadjusted.setOnClickListener(v -> {
            mPreferences.setOffsetMinutesAdvanced(mPreferences.getOffsetMinutesAdvanced(prayer) + 1,prayer);
            if(mPreferences.getOffsetMinutesAdvanced(prayer)==0) {
                txtadjusted.setText("default");
            }else {
                txtadjusted.setText(String.format(getString(R.string.txt_adjustment), mPreferences.getOffsetMinutesAdvanced(prayer)));
            }
        });
        Button button=popupView.findViewById(R.id.btnLanjut_notify);
        button.setOnClickListener(view -> {
            // The settings are already saved by now, so redrawing before dismiss lets the main
            // rows and the setNext call pick up the new mode and offset.
            refrehSchedule();
            popupWindow.dismiss();
        });
    }

    /**
     * Redraws the whole screen from Schedule and Preferences: next prayer name and time, the six
     * times, the six mode labels, locality and both dates. It is safe to call repeatedly; each
     * call overwrites every label.
     */
    public void refrehSchedule(){
        txtwaktuberikut.setText(schedule.getNextPrayerName());
        txtpukulberikut.setText(schedule.getNextPrayerTimes());
        jamfajar.setText(schedule.getPrayerTimes(0));
        jamterbit.setText(schedule.getPrayerTimes(1));
        jamdhuhur.setText(schedule.getPrayerTimes(2));
        jamashar.setText(schedule.getPrayerTimes(3));
        jammaghrib.setText(schedule.getPrayerTimes(4));
        jamisha.setText(schedule.getPrayerTimes(5));

        notifyfajar.setText(notifyString(mPreferences.getAlarmAdvanced(0)));
        notifyterbit.setText(notifyString(mPreferences.getAlarmAdvanced(1)));
        notifydhuhur.setText(notifyString(mPreferences.getAlarmAdvanced(2)));
        notifyashar.setText(notifyString(mPreferences.getAlarmAdvanced(3)));
        notifymaghrib.setText(notifyString(mPreferences.getAlarmAdvanced(4)));
        notifyisha.setText(notifyString(mPreferences.getAlarmAdvanced(5)));
        txtlocation.setText(mPreferences.getLocality());
        txthijrdate.setText(schedule.hijriDateToString(this));
        txtmasehidate.setText(schedule.DateToString());
        // Runs last, after every label has been redrawn.
        StartNotificationReceiver.setNext(this);
    }

    /**
     * Builds a new GPSTracker on each call. A null fix is ignored quietly, while a tracker that
     * cannot get a location shows its settings alert instead.
     */
    private void getLastLocation(){
        gps = new GPSTracker(this);

        if(gps.canGetLocation()){
            if (gps.location != null) {
                setLocation(gps.location);
            }
        }else{
            gps.showSettingsAlert();
        }
    }

    public void setLocation(Location location) {
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        // Asks the Geocoder for at most one address. Coordinates and locality are saved, and the
        // screen redrawn, only when an address comes back. An IOException or an empty result
        // leaves the stored location and labels as they were.
        try {
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // Coordinates are narrowed to float before being stored.
                mPreferences.setLocation((float) location.getLatitude(), (float) location.getLongitude());
                if(address.getSubLocality()==null){
                    mPreferences.setLocality(address.getLocality());
                }else {
                    // A sub-locality "A" in locality "B" is stored as "A-B"; without a
                    // sub-locality only "B" is stored.
                    mPreferences.setLocality(address.getSubLocality() + "-" + address.getLocality());
                }
                refrehSchedule();
            }
        } catch(IOException ignored) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 matches the request in onCreate. Any non-empty result leads to a location
        // lookup, whatever the grant values are; an empty result stops location use and closes the
        // screen.
        if (requestCode == 101) {
            if (grantResults.length > 0) {
                getLastLocation();
            } else {
                stopAccessLocation();
                finish();
            }
        }
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Location helpers are released whenever the screen leaves the foreground, and onResume
        // does not restart them; the user must tap refresh or the qibla row again.
        stopAccessLocation();
        Utils.setIsForeground(false);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        stopAccessLocation();
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(PlayService.isplayingAudio) {
            PlayService.stopAudio();
        }
        stopAccessLocation();
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        refrehSchedule();
        // Paired with the false set in onPause, so the flag tracks whether this screen is visible.
        Utils.setIsForeground(true);
    }

    /** Load a banner ad. */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // The size must be set on the AdView before loadAd is called.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /** Determine the adaptive ad size based on the screen width. */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float widthPixels = outMetrics.widthPixels;

        // Converts pixels to density-independent units, as the adaptive size call expects; 1080
        // pixels at density 2.75 gives 392.7, truncated to 392.
        int adWidth = (int) (widthPixels / density);

        return (AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth));
    }

    /**
     * Called from the exit button, back press, onPause, onDestroy and a failed permission request;
     * each helper is stopped only if it was ever created.
     */
    public void stopAccessLocation() {
        if(sps!=null){
            sps.stopGpsfromPopupCompass();
        }
        if(gps!=null){
            gps.stopUsingGPS();
        }
    }

    /**
     * Turns a stored alarm mode into the label shown in the rows and the popup; 1 and any unknown
     * value share the default label.
     */
    public String notifyString(int idnotify){
        String notifact;
        switch (idnotify){
            case 0:
                notifact = "Tiada Notifikasi";
                break;
            case 2:
                notifact = "Notifikasi + Adhan";
                break;
            default:
                notifact = "Notifikasi Sahaja";
                break;
        }
        return notifact;
    }

    /**
     * Turns a prayer index into the popup title; index 0 and any value outside 1 to 5 both give
     * "Waktu Subuh".
     */
    public String prayerString(int idprayer){
        String txtprayer;
        switch (idprayer){
            case 1:
                txtprayer="Waktu Terbit";
                break;
            case 2:
                txtprayer="Waktu Dhuhr";
                break;
            case 3:
                txtprayer="Waktu Asr";
                break;
            case 4:
                txtprayer="Waktu Maghrib";
                break;
            case 5:
                txtprayer="Waktu Isha";
                break;
            default:
                txtprayer="Waktu Subuh";
                break;
        }
        return txtprayer;
    }
}
