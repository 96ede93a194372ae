/*
 * Opens a full-screen popup showing the qibla bearing. The bearing is computed by the Adhan
 * library's Qibla from the live fix or from the location stored in Preferences. Each showPopup
 * starts a new GPSTracker and reads its location only once. The popup's dismiss listener calls
 * stopGpsfromPopupCompass, so closing by the button or by the back key unregisters the tracker.
 */
package com.raltelin.muazzin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Qibla;
import com.raltelin.qurankarim.my.R;

import islam.adhanalarm.source.praytime.Preferences;

import java.util.Locale;

/**
 * Popup with the qibla bearing, from the tracked location when there is a fix and from the
 * stored one otherwise. Closing it stops the location updates.
 */
public class PopupCompass {
    private final Activity mActivity;
    private GPSTracker gps;

    public PopupCompass(Activity activity) {
        mActivity = activity;
    }

    public void showPopup() {
        // A fix that arrives after this line does not change the bearing shown, because location
        // is read only once below.
        gps = new GPSTracker(mActivity);
        Coordinates coordinates;
        if (gps.location != null) {
            coordinates = new Coordinates(gps.location.getLatitude(), gps.location.getLongitude());
        } else {
            // The stored pair holds latitude at index 0 and longitude at index 1.
            float[] location = Preferences.getInstance(mActivity).getLocation();
            coordinates = new Coordinates(location[0], location[1]);
        }

        View popupView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_compass, null);
        // The last argument makes the popup focusable, so the back key dismisses it and reaches
        // the dismiss listener.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOnDismissListener(this::stopGpsfromPopupCompass);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        TextView textqibla = popupView.findViewById(R.id.text_qibla);
        // Shows one decimal in the default locale, e.g. a direction of 292.53 becomes "292.5°".
        textqibla.setText(String.format(Locale.getDefault(), "%.1f\u00B0", new Qibla(coordinates).direction));
        Button btnclose = popupView.findViewById(R.id.btn_closecompass);
        btnclose.setOnClickListener(v -> popupWindow.dismiss());
    }

    public void stopGpsfromPopupCompass() {
        // gps is null only if showPopup has never run.
        if (gps != null) {
            gps.stopUsingGPS();
        }
    }
}
