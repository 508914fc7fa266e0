/*
 * Receives every posted status-bar notification, filters it, and hands the ones that pass to
 * NotificationHelper for storage and for the summary notification. onCreate must run first,
 * because it creates the DatabaseHelper and the application context that the filter and save steps
 * use. isNotificationAllowed combines three table lookups: whether the same title and text were
 * already stored today, whether the package is in doNotTrackAppInfo, and whether it is in
 * messagesAppInfo, whose notifications it also cancels. Each post also checks a 15 minute throttle
 * kept in preferences and starts PulsifyService if it is not running.
 */
package com.vallerio.notificationhub;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

import java.util.Calendar;

public class PulsifyNotificationListenerService extends NotificationListenerService {

    private PreferenceHelper preferences = new PreferenceHelper();
    private NotificationHelper notificationStore = new NotificationHelper();
    private Context appContext;

    /**
     * @param key               - key of the notification from NotificationManager
     * @param packageName       - package name of the posted notification
     * @param notificationTitle - title of the posted notification
     * @param noticeBigText     - description of the posted notification
     * @return true if the app is tracked and the same notification was not stored today
     */
    private boolean isNotificationAllowed(String key, String packageName, String notificationTitle, String noticeBigText) {


        // Starts false, so an exception in any query reports the notification as not allowed.
        Boolean status = false;
        try {

            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            Calendar calendar = Calendar.getInstance();
            String selectQuery = "SELECT _id FROM notificationInfo WHERE title= ? AND description=?" +
                    " AND short_date=?";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{notificationTitle, noticeBigText,
                    MyApplication.monthDayFormat.format(calendar.getTime())});

            // A non-zero count means this title and text pair was already stored on the current
            // day.
            int count = cursor.getCount();

            cursor.close();
            cursor = db.rawQuery("SELECT _id FROM doNotTrackAppInfo WHERE package_name=?;", new String[]{packageName});

            // A package listed in doNotTrackAppInfo skips this block, so status stays false
            // whatever the count is.
            if (cursor.getCount() == 0) {
                cursor.close();
                cursor = db.rawQuery("SELECT _id FROM messagesAppInfo WHERE package_name=?;", new String[]{packageName});

                // Cancel notifications of apps listed in messagesAppInfo
                if (cursor.getCount() > 0) {
                    SystemClock.sleep(100);
                    cancelNotification(key);
                }

                status = true;
            }

            // Example: a tracked app posts the same title and text twice in one day. The first
            // call sees count 0 and returns true; the second sees count 1 and returns false, so
            // the notification is stored once.
            status = status ? (count == 0) : status;

            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * This only gets the notification and is not able to modify in any ways
     * First get the strings properly for processing
     *
     * @param sbn - StatusBarNotification from NotificationManager
     */
    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {


        String packageName = "";
        String notificationTitle = "";
        String noticeBigText = "";

        if (sbn.getPackageName() != null) {
            packageName = sbn.getPackageName();
        }

        String time = "" + sbn.getPostTime();

        Bundle extras = sbn.getNotification().extras;

        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);

        if (title != null) {
            notificationTitle = title.toString();
        }

        CharSequence bigText = extras.getCharSequence(Notification.EXTRA_TEXT);

        if (bigText != null) {
            noticeBigText = bigText.toString();

        }

        // Only posts that are not ongoing, have both a title and text, and come from a package
        // with a launch intent go further; packages with no launch intent are dropped.
        if (!sbn.isOngoing() && !notificationTitle.equalsIgnoreCase("") && !noticeBigText.equalsIgnoreCase("")
                && !(getPackageManager().getLaunchIntentForPackage(packageName) == null)) {
            if (isNotificationAllowed(sbn.getKey(), packageName, notificationTitle, noticeBigText)) {

                // Posts whose text ends with "new messages" or whose title equals that literal
                // name are never saved, even when isNotificationAllowed returned true.
                if (!(noticeBigText.endsWith("new messages")) && !(notificationTitle.equals("WhatsApp"))) {
                    notificationStore.saveNotification(appContext, sbn.getKey(), packageName,
                            notificationTitle, noticeBigText, time);

                    // if the setting is ON then shows the notifications summary
                    if (preferences.getBooleanPref(appContext, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                        notificationStore.showSummaryNotification(appContext);
                    }
                }

            }

        }

        long postTime = sbn.getPostTime();
        long lastServiceCheck = preferences.getLongPref(appContext, "PREF_HOUR_COUNT", 0L);
        // Integer division truncates, so a post 14 minutes 59 seconds after the stored time gives
        // 14 and nothing happens. With the default of 0, the first post after install always
        // passes.
        long minutes = (postTime - lastServiceCheck) / (60 * 1000);
        if (minutes >= 15) {
            // The stored time moves forward before the running check, so the next start attempt
            // waits another 15 minutes whatever happens below.
            preferences.putLongPref(appContext, "PREF_HOUR_COUNT", postTime);
            if (!notificationStore.isServiceRunning(appContext)) {
                Intent serviceIntent = new Intent(appContext, PulsifyService.class);
                appContext.startService(serviceIntent);
            }
        }

    }

    private DatabaseHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // dbHelper is assigned only here, and isNotificationAllowed reads it for every post.
        dbHelper = new DatabaseHelper(appContext);
    }

}
