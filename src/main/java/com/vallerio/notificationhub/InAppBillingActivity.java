/*
 * Shows a subscribe button that asks PlayBilling for the "subscription" purchase. Success writes
 * the flag through PreferenceHelper and finishes the screen. Failure shows a toast and leaves the
 * screen open for another try.
 */
package com.vallerio.notificationhub;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;
import com.vallerio.notificationhub.util.PreferenceHelper;

/**
 * Subscription screen opened from the analytics banner. A completed purchase stores
 * PREF_USER_SUBSCRIPTION and closes the screen.
 */
public class InAppBillingActivity extends AppCompatActivity {
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);
        findViewById(R.id.btn_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase result is used directly in the click handler; false leaves the
                // stored flag as it was, which AnalyticsTest checks.
                if (PlayBilling.purchase("subscription")) {
                    // The flag is stored before finish so it is already set when the previous
                    // screen resumes.
                    preferences.putBooleanPref(InAppBillingActivity.this, "PREF_USER_SUBSCRIPTION", true);
                    finish();
                } else {
                    Toast.makeText(InAppBillingActivity.this, R.string.purchase_not_completed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
