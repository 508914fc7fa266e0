/*
 * Dispatches on the packageNameKey extra. The alarm value only restarts PulsifyService when it is
 * not running. The clear value marks every unread notificationInfo row read and redraws the
 * summary. Any other value launches that app and records the interaction. Both non-alarm paths end
 * with a local reload broadcast; the alarm path returns before it.
 */
package com.vallerio.notificationhub.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallerio.notificationhub.MyApplication;
import com.vallerio.notificationhub.PulsifyService;
import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

/**
 * Handles the summary notification's slot taps and the 10-minute alarm. The packageNameKey extra
 * is "check_all" (the Clear slot), "10_min_repeat" (the alarm) or the package of a slot.
 */
public class NotificationReceiverIntent extends BroadcastReceiver {
    private PreferenceHelper preferences = new PreferenceHelper();
    private NotificationHelper notificationStore = new NotificationHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(MyApplication.packageNameKey);
        // The literal is on the left, so a missing extra gives false here instead of throwing.
        if ("10_min_repeat".equals(packageName)) {
            if (!notificationStore.isServiceRunning(context)) {
                context.startService(new Intent(context, PulsifyService.class));
            }
            // Returning early means the alarm neither touches the database nor sends the reload
            // broadcast.
            return;
        }
        if ("check_all".equals(packageName)) {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            ContentValues values = new ContentValues();
            // Rows with status 0 are unread. This single update sets every one of them to 1,
            // whatever its date.
            values.put("status", 1);
            dbHelper.getInstance().getWritableDatabase().update("notificationInfo", values, "status=?", new String[]{"0"});
            dbHelper.close();
            // With nothing unread the summary cancels itself.
            if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                notificationStore.showSummaryNotification(context);
            }
        } else {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // This is null when the package has no launcher activity; the read-marking below still
            // runs in that case.
            if (launchIntent != null) {
                // A receiver's context is not an activity, so starting an activity from it needs
                // NEW_TASK.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
            // Marks the app's rows of today read and refreshes the summary.
            notificationStore.updateInteractionStats(context, packageName, null);
        }
        // Open lists reload.
        Intent reload = new Intent(MyApplication.unreadBroadcastAction);
        // Both the clear and the per-app paths send this, so any open list re-reads its rows.
        reload.putExtra("message", MyApplication.unreadNotificationsKey);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reload);
    }
}
