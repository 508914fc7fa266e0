/*
 * Shows the splash layout for one second on a background thread. It then opens OnboardActivity
 * while PREF_ONBOARDING is still true (its default), or MainActivity otherwise, and finishes
 * itself so that back does not return here. Back is ignored during the wait, and destroying the
 * activity early cancels the navigation.
 */
package com.vallerio.notificationhub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.vallerio.notificationhub.util.PreferenceHelper;
import com.vallerio.notificationhub.onboard.OnboardActivity;

public class SplashActivity extends AppCompatActivity {
    private Thread splashThread;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                    Intent nextIntent;
                    if (preferences.getBooleanPref(SplashActivity.this, "PREF_ONBOARDING", true)) {
                         nextIntent = new Intent(getBaseContext(), OnboardActivity.class);
                    } else {
                         nextIntent = new Intent(getBaseContext(), MainActivity.class);
                    }

                    startActivity(nextIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        splashThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (splashThread != null) {
            // Interrupting wakes sleep with an InterruptedException, which the catch swallows, so
            // no next activity is started once the splash is destroyed.
            splashThread.interrupt();
        }
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the splash screen is shown
    }
}
