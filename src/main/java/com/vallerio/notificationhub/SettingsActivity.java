/*
 * Settings screen with two rows that open HideNotificationActivity and DoNotTrackActivity, and a
 * checkbox bound to PREF_NOTIFICATION_SUMMARY_WIDGET. That is the same preference the listener
 * service and receiver read before showing the summary. bindViews must run before the checkbox is
 * initialised in onCreate, because it assigns notificationCheckBox. A tap counter on the summary
 * row sets PREF_USER_SUBSCRIPTION after repeated taps, and both up and back simply finish.
 */
package com.vallerio.notificationhub;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private PreferenceHelper preferences = new PreferenceHelper();
    private NotificationHelper notificationStore  = new NotificationHelper();
    private AppCompatCheckBox notificationCheckBox;
    private Context context;
    /**
     * Counts taps on the summary row. It lives only in this instance, so it starts again at 0
     * whenever the activity is recreated.
     */
    private int clickCount =0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        // Bind views
        bindViews();

        //Initialise
        notificationCheckBox.setChecked(preferences.getBooleanPref(context,"PREF_NOTIFICATION_SUMMARY_WIDGET",true));

    }

    /**
     * Binds views
     */

    private void bindViews() {

        LinearLayout llHideNotification = (LinearLayout) findViewById(R.id.ll_hide_notification);
        LinearLayout llDoNotTrack = (LinearLayout) findViewById(R.id.ll_do_not_track);
        LinearLayout llSummaryWidget = (LinearLayout) findViewById(R.id.ll_notification_summary_widget);
        notificationCheckBox = (AppCompatCheckBox) findViewById(R.id.cb_notification_summary_widget);

        llHideNotification.setOnClickListener(this);
        llDoNotTrack.setOnClickListener(this);
        llSummaryWidget.setOnClickListener(this);

        // The checkbox has its own listener, so tapping the box itself reaches the checkbox case,
        // not the row case.
        notificationCheckBox.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ll_hide_notification:
                startActivity(new Intent(this, HideNotificationActivity.class));
                break;
            case R.id.ll_do_not_track:
                startActivity(new Intent(this, DoNotTrackActivity.class));
                break;

            case R.id.ll_notification_summary_widget:
                // The check runs before the increment. The seventh tap sees 6 and sets the
                // preference, then the counter is reset to 0 and incremented to 1, so every sixth
                // tap after that triggers again.
                if (clickCount > 5) {
                    preferences.putBooleanPref(context,"PREF_USER_SUBSCRIPTION", true);

                    Toast.makeText(context, " ", Toast.LENGTH_SHORT).show();
                    clickCount = 0;
                }
                clickCount++;
                break;
            case R.id.cb_notification_summary_widget:
                setSummaryWidgetEnabled(((CheckBox) v).isChecked());

                break;

        }
    }


    private void setSummaryWidgetEnabled(boolean isChecked) {


        if (isChecked) {
            notificationStore.showSummaryNotification(context);
        }else
        {

            // cancelAll removes every notification this app has posted, not only the summary.
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
        // The receiver and the listener read this value before showing the summary, so unchecking
        // stops it from coming back on unlock, boot or new notifications.
        preferences.putBooleanPref(this,"PREF_NOTIFICATION_SUMMARY_WIDGET",isChecked);


    }

    /**
     * Handles the up button click event
     *
     * @param item the selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
}
