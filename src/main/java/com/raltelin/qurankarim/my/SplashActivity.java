/*
 * A first-run screen. When write permission is already held, it seeds the first bookmark, and if
 * the next button was pressed on an earlier run, it schedules the next notification and jumps
 * straight to the main screen. Otherwise pressing next sets that flag, then either asks for
 * permission or continues, and the permission result continues after seeding the bookmark.
 */
package com.raltelin.qurankarim.my;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.raltelin.qurankarim.my.lib.FileManager;

import islam.adhanalarm.source.praytime.Preferences;
import islam.adhanalarm.source.praytime.receiver.StartNotificationReceiver;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final Preferences pref = Preferences.getInstance(this);

        TextView textView = (TextView) findViewById(R.id.main_link);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The stored passkey flag is set only by the next button, so the screen is skipped only
        // after it was pressed once.
        if(isStoragePermissionGranted()){
            new FileManager(getApplicationContext()).setupFirstBookmark();
            if(pref.getPasskey()){
                StartNotificationReceiver.setNext(SplashActivity.this);
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }

        Button btn_next = (Button)findViewById(R.id.btn_main_next);
        btn_next.setOnClickListener(view -> {
            // The flag is stored before the permission check, so a later launch with permission
            // held skips this screen.
            pref.setPasskey(true);
            if (!isStoragePermissionGranted()) {
                ActivityCompat.requestPermissions(SplashActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            } else {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Below API 23 permissions are granted at install time, so no runtime check is needed.
     */
    public boolean isStoragePermissionGranted() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request made by the next button. The screen continues
        // whenever any result comes back.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                new FileManager(getApplicationContext()).setupFirstBookmark();
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }
    }
}
