/*
 * Reacts to system broadcasts by starting PulsifyService and, when
 * PREF_NOTIFICATION_SUMMARY_WIDGET is on (default true), refreshing the summary notification. Boot
 * and user-present start the service. Screen-off only refreshes the summary. Time and time-zone
 * changes stop the service and start it again. The branches are separate if statements, so an
 * action that matches none of them does nothing.
 */
package com.vallerio.notificationhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

public class PulsifyReceiver extends BroadcastReceiver {

    private PreferenceHelper preferences = new PreferenceHelper();

    private NotificationHelper notificationStore = new NotificationHelper();

    @Override
    public void onReceive(Context context, Intent intent) {


            // Calling startService on a service that is already running only delivers another
            // start command, so repeated unlocks do not create a second instance.
            if (intent != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Intent i = new Intent(context, PulsifyService.class);

                // Starts a new service
                context.startService(i);

                if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                    notificationStore.showSummaryNotification(context);
                }

            }

        if (intent != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {

            Intent i = new Intent(context, PulsifyService.class);

            // Starts a new service
            context.startService(i);

            if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                notificationStore.showSummaryNotification(context);
            }

        }
            if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if ( preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                    notificationStore.showSummaryNotification(context);
                }

            }

        // restarts the service when the time or time zone changes
        if (intent != null && (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))) {


            // Stopping first makes onDestroy run and then a fresh onCreate, so the 20 second
            // timer, the receiver registration and the location request are rebuilt after the
            // clock changes.
            context.stopService(new Intent(context, PulsifyService.class));

            Intent i = new Intent(context, PulsifyService.class);

            // Starts a new service
            context.startService(i);

            if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                notificationStore.showSummaryNotification(context);
            }
        }


    }


}
