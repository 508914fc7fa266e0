/*
 * Holds process-wide values that other classes read directly: the database name and version,
 * English-locale date and time formatters, the broadcast action and extra keys, and a few shared
 * mutable fields. It also starts Flurry analytics when the process is created.
 */
package com.vallerio.notificationhub;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MyApplication extends Application {

    static public Boolean logEnabled = true;
    static public int dbVersion = 1;
    static public String databaseName = "PulsifyDB";

    /**
     * The listener's duplicate check formats the current day with this pattern and compares it to
     * the short_date column, so the pattern must match how that column is written.
     */
    static public SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
    static public SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    static public SimpleDateFormat dayFullDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.ENGLISH);
    static public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy hh:mm a", Locale.ENGLISH);
    static public String lastSavedPackage = "";
    static public int limit = 16;
    static public String packageNameKey = "PACKAGE_NAME";
    static public String unreadBroadcastAction = "local_broadcast_unread_notifications";
    static public String unreadNotificationsKey = "unread_notifications";
    static boolean initialized = false;

    public String flurryApiKey = "YOUR_FLURRY_API_KEY";


    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, service or receiver in the process is
        // created, so analytics is ready for every component.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, flurryApiKey);

    }
}
