/*
 * Registers this object as a listener with each enabled location provider, but only when fine or
 * coarse location permission is granted, and keeps the newest fix in the public location field.
 * The constructor starts the updates at once and seeds location from each provider's last known
 * fix. onLocationChanged then overwrites location with every later fix. canGetLocation reports
 * whether any provider was registered, and the caller must call stopUsingGPS to unregister the
 * listener.
 */
package com.raltelin.muazzin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * Tracks the device location through the network and GPS providers. location holds the newest fix,
 * or null while there is none.
 */
public class GPSTracker implements LocationListener {
    private final Context mContext;
    private final LocationManager locationManager;
    private boolean canGetLocation;
    public Location location;

    public GPSTracker(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough; with neither, no provider is registered and canGetLocation
        // stays false.
        boolean permitted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Network is asked before GPS, so when both have a last known fix the GPS one, read
        // second, is the one kept.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (permitted && locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                // Asks for an update at most every 60000 ms and only after a move of 10 metres.
                locationManager.requestLocationUpdates(provider, 60000, 10, this);
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    location = last;
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    /**
     * Offers the system location settings when no provider can be used.
     */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle("Lokasi tidak aktif")
                .setMessage("Hidupkan lokasi untuk mengira waktu solat di tempat anda.")
                .setPositiveButton("Setelan", (dialog, which) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Batal", (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Without this call the listener stays registered with the providers after the caller is done.
     */
    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        this.location = location;
    }
}
