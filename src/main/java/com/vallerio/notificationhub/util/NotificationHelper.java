/*
 * Stores each posted notification as a row of the SQLite table notificationInfo, caches app icons
 * as Base64 PNG text in imgInfo, keeps per-package, per-day interaction figures, and draws an
 * ongoing summary notification of the six packages with the most unread rows. saveNotification
 * inserts a row with a day key; updateInteractionStats and markNotificationOpened later set status
 * 1 and write stats, then both may call showSummaryNotification, which reads
 * getTopNotifiedPackages and getAppIcon. Every database method builds a new DatabaseHelper, and
 * most store it in the shared dbHelper field before closing it, so calls that overlap on one
 * instance share that field. The class also carries small platform helpers: API level checks,
 * network state, usage data, listener and service checks, and a ten-minute repeating alarm.
 */
package com.vallerio.notificationhub.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.vallerio.notificationhub.MainActivity;
import com.vallerio.notificationhub.MyApplication;
import com.vallerio.notificationhub.PulsifyService;
import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.model.NotificationInfo;
import com.vallerio.notificationhub.receiver.NotificationReceiverIntent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationHelper {
    /**
     * Created once in the constructor; read for the address, coordinate and summary-toggle
     * settings.
     */
    private PreferenceHelper preferences;
    /**
     * Overwritten by each database method and closed at that method's end, so between calls it
     * only holds the last helper used.
     */
    private DatabaseHelper dbHelper;

    public NotificationHelper() {
        preferences = new PreferenceHelper();
    }

    /**
     * A BitmapDrawable already wraps a bitmap and is returned as is. Any other drawable is drawn
     * at its intrinsic size onto a new ARGB_8888 bitmap. A drawable that reports no intrinsic size
     * (-1) makes createBitmap throw, and saveNotification's catch then skips the icon, after the
     * notification row is already inserted.
     */
    private Bitmap toBitmap(Drawable drawable) {

        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable b = (BitmapDrawable) drawable;
            return b.getBitmap();
        }
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns true only when the query ran and found no imgInfo row for pkg. Any exception leaves
     * the result false, so a failed lookup counts as the icon being present and no insert is
     * tried. It uses a local helper rather than the dbHelper field, so the helper that
     * saveNotification is still using is not replaced.
     */
    private boolean isImageMissing(Context context, String pkg) {
        Boolean missing = false;
        try {
            DatabaseHelper imageDbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = imageDbHelper.getInstance().getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM imgInfo where package_name=?", new String[]{pkg});
            if (cursor.getCount() <= 0) {
                missing = true;
            }
            cursor.close();
            imageDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return missing;
    }

    /**
     * Groups unread (status 0) rows by package, keeps the six packages with the most rows, and
     * encodes each as package;;count, e.g. "pkg.a;;4". showSummaryNotification splits on ";;" to
     * get the icon key and the badge text. The list is empty when no rows match or when any step
     * throws.
     */
    private List<String> getTopNotifiedPackages(Context context) {
        List<String> topPackages = new ArrayList<>();
        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            String query = "SELECT package_name,COUNT(_id) FROM notificationInfo where status=0 GROUP BY package_name ORDER BY COUNT(_id) DESC LIMIT 6";
            Cursor cursor = db.rawQuery(query, null);
            final Integer package_col = cursor.getColumnIndex("package_name");
            if (cursor.getCount() > 0) {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        // Column 1 is COUNT(_id); it is read as text and parsed back, so the
                        // stored part is a plain decimal integer.
                        topPackages.add(cursor.getString(package_col) + ";;" + Integer.parseInt(cursor.getString(1)));
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return topPackages;
    }

    /**
     * From API 21 on, scans usage events from the last three hours. When repeat is true, each
     * event stamped within 19 seconds of now adds its package once. After the loop the last event
     * seen is also checked. On older APIs the list is always empty.
     */
    public List<String> getRecentlyUsedApps(final Context context, boolean repeat) {
        List<String> topApps = new ArrayList<>();
        if (isApiAbove20()) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = Calendar.getInstance().getTimeInMillis();
            // 1000 * 3600 * 3 = 10,800,000 ms, which is three hours and fits in an int before it
            // is subtracted from the long time.
            UsageEvents usageEvents = mUsageStatsManager.queryEvents(time - 1000 * 3600 * 3, time);
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (repeat) {
                    String packageName = event.getPackageName();
                    // The clock is read again for each event. Example: an event stamped 12 s
                    // before gives diff 12000 and is kept, while one stamped 20 s before is
                    // dropped.
                    long diff = Calendar.getInstance().getTimeInMillis() - event.getTimeStamp();
                    if (diff < 19000 && !topApps.contains(packageName)) {
                        topApps.add(packageName);
                    }
                }
            }
            // event still holds the last event copied by getNextEvent, so only the final event in
            // the window is tested for foreground, whatever repeat is.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                String packageName = event.getPackageName();
                if (!topApps.contains(packageName)) {
                    topApps.add(packageName);
                }
            }
        }
        return topApps;
    }

    /**
     * The context must be one that can host a dialog window, such as an Activity. The OK button
     * has no listener, so tapping it only dismisses the dialog.
     */
    public void showDialog(Context context, String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(s);
        builder.setPositiveButton(context.getString(R.string.ok), null);
        builder.show();
    }

    /**
     * Recomputes one package's figures for one day (today when date is null) and marks all of that
     * day's rows for the package as read. It gathers long_date from rows that are unread or
     * already have a median of at least 1, seeds the counters from the newest read row, then folds
     * in each gathered timestamp. Nothing is written when no row matches.
     */
    public void updateInteractionStats(final Context context, String packageName, String date) {
        try {
            List<Long> longTimes = new ArrayList<>();
            Calendar c1 = Calendar.getInstance();
            if (date == null) {
                // The day key must use the same monthDayFormat that saveNotification wrote into
                // short_date, or both queries match nothing.
                date = MyApplication.monthDayFormat.format(c1.getTime());
            }
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            String query = "SELECT long_date FROM notificationInfo where package_name=? AND (status=0 OR interaction_time_median>=1) AND short_date=?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(packageName), date});
            final Integer long_date_int = cursor.getColumnIndex("long_date");
            if (cursor.getCount() > 0) {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        long longTime = cursor.getLong(long_date_int);
                        longTimes.add(longTime);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            if (longTimes.size() > 0) {
                int interactionTime = 0;
                int openCounter = 0;
                float interactionMeanTime = 0;
                // Seeds from the newest read row of that day with a nonzero interaction_time. When
                // there is no such row, time, counter and mean all start at 0.
                String query1 = "SELECT interaction_time,app_open_counter,interaction_time_median FROM notificationInfo where package_name=? AND status=1 AND interaction_time !=0 AND short_date=? ORDER BY long_date DESC LIMIT 1";
                Cursor cursor1 = db.rawQuery(query1, new String[]{String.valueOf(packageName), date});
                final Integer interactionTime_int = cursor1.getColumnIndex("interaction_time");
                final Integer openCounter_int = cursor1.getColumnIndex("app_open_counter");
                final Integer interactionMeanTime_int = cursor1.getColumnIndex("interaction_time_median");
                if (cursor1.getCount() > 0) {
                    // looping through all rows and adding to list
                    if (cursor1.moveToFirst()) {
                        do {
                            interactionTime = cursor1.getInt(interactionTime_int);
                            openCounter = cursor1.getInt(openCounter_int);
                            interactionMeanTime = cursor1.getFloat(interactionMeanTime_int);
                        } while (cursor1.moveToNext());
                    }
                }
                cursor1.close();

                // Times are scaled by 1/10000 before averaging; 1200 s becomes 0.12.
                float sum = interactionTime / 10000f;
                // In cursor order, each timestamp adds one open. While the running time is under
                // 1800, it is replaced by the seconds from now back to that timestamp, and the
                // mean becomes (previous scaled time + this scaled time) / openCounter. Example
                // with a zero seed and gaps of 600 s then 300 s: time 600, mean 0.06/1 = 0.06;
                // then time 300, mean (0.06 + 0.03)/2 = 0.045. Once the time reaches 1800, later
                // timestamps only raise the counter.
                for (long longTime : longTimes) {
                    openCounter += 1;
                    if (interactionTime < 1800) {
                        interactionTime = (int) ((c1.getTimeInMillis() - longTime) / 1000);
                        float t = interactionTime / 10000f;
                        interactionMeanTime = ((sum + t) / openCounter);
                        sum = t;
                    }
                }

                // openCounter is at least the number of gathered timestamps here, so a zero mean
                // becomes a stored median of 1 or more.
                if (interactionMeanTime == 0f) {
                    interactionMeanTime = openCounter;
                }

                ContentValues values = new ContentValues();
                values.put("interaction_time_median", interactionMeanTime);
                values.put("interaction_time", interactionTime);
                values.put("app_open_counter", openCounter);
                values.put("status", "1");
                // Updates every row of the package for that day, not only the gathered ones, so
                // each of them ends with the same figures and status 1.
                int rowEffect = db.update("notificationInfo", values, "package_name=? AND short_date=?",
                        new String[]{packageName, date});
                dbHelper.close();
                // The summary is redrawn only when at least one row changed and the widget
                // preference is on; that preference defaults to on.
                if (rowEffect > 0) {
                    if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                        showSummaryNotification(context);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one row per posted notification. longDate is epoch milliseconds as text and is
     * expanded into a display date and a day key; the app icon is then cached if imgInfo lacks it.
     * Long.valueOf runs before the try, so a longDate that does not parse throws to the caller. An
     * unknown package throws inside the try, and nothing is inserted.
     */
    public void saveNotification(final Context context, String notiKey, String packName, String nTitle, String nDesc, String longDate) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.valueOf(longDate));
        String longDate1 = MyApplication.dateTimeFormat.format(c.getTime());
        String shortDate = MyApplication.monthDayFormat.format(c.getTime());

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(packName, 0);
            final String appName = (String) applicationInformation.loadLabel(packageManager);
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();

            // When the day already has a read row, the new row's median becomes -(1000 - |m|); for
            // example, m = 0.045 gives -999.955. Otherwise it stays 0.
            float interactionMeanTime = 0;
            String query1 = "SELECT interaction_time_median FROM notificationInfo where package_name=? AND status=1 AND interaction_time !=0 AND short_date=? ORDER BY long_date DESC LIMIT 1";
            Cursor cursor1 = db.rawQuery(query1, new String[]{packName, shortDate});
            final Integer interactionMeanTime_int = cursor1.getColumnIndex("interaction_time_median");
            if (cursor1.getCount() > 0) {
                // looping through all rows and adding to list
                if (cursor1.moveToFirst()) {
                    do {
                        interactionMeanTime = cursor1.getFloat(interactionMeanTime_int);
                        interactionMeanTime = -1 * (1000 - Math.abs(interactionMeanTime));
                    } while (cursor1.moveToNext());
                }
            }
            cursor1.close();

            ContentValues values = new ContentValues();
            values.put("package_name", packName);
            values.put("app_name", appName);
            values.put("title", nTitle);
            values.put("description", nDesc);
            values.put("noti_key", notiKey);
            values.put("interaction_time_median", interactionMeanTime);
            values.put("date", longDate1);
            values.put("long_date", longDate + "");
            values.put("short_date", shortDate + "");

            String address = preferences.getStringPref(context, "PREF_LOCATION_ADDRESS", context.getString(R.string.unknown));
            // An address preference holding the literal text "null", or an empty string, falls
            // back to the localized unknown string.
            if (address.equals("null") || address.equals("")) {
                address = context.getString(R.string.unknown);
            }
            values.put("address", address);

            String latLng = preferences.getStringPref(context, "PREF_LAT_LNG", "");
            // lat_lng is only written when a coordinate is stored; otherwise the insert leaves the
            // column out.
            if (!latLng.equals("")) {
                values.put("lat_lng", latLng);
            }
            db.insert("notificationInfo", null, values);
            // The same ContentValues object is reused for the imgInfo insert, so it is cleared
            // first to keep the notification columns out of that row.
            values.clear();

            // MyApplication.lastSavedPackage remembers the last package checked, ignoring case. Consecutive
            // notifications from one package skip the imgInfo lookup.
            if (!MyApplication.lastSavedPackage.equalsIgnoreCase(packName)) {
                MyApplication.lastSavedPackage = packName;
                if (isImageMissing(context, packName)) {
                    Drawable icon = applicationInformation.loadIcon(packageManager);
                    Bitmap bitmap = toBitmap(icon);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect. Flag 0 equals
                    // Base64.DEFAULT, which matches the decode in getAppIcon.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    String img_str = Base64.encodeToString(stream.toByteArray(), 0);
                    values.put("package_name", packName);
                    values.put("img", img_str);
                    db.insert("imgInfo", null, values);
                }
            }
            dbHelper.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes at error level through Log.e, and only while the global logEnabled flag is set.
     */
    public void logDebug(String TAG, String txt) {
        if (MyApplication.logEnabled) {
            Log.e(TAG, txt);
        }
    }


    /**
     * True from API 23 up, since LOLLIPOP_MR1 is API 22.
     */
    public boolean isApiAbove22() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }

    /**
     * Decodes the Base64 PNG that saveNotification cached. The result is null when there is no
     * imgInfo row, when any step throws, or when BitmapFactory cannot decode the bytes. With
     * several rows for one package, the last row read wins.
     */
    public Bitmap getAppIcon(Context context, String packageName) {
        Bitmap bitmap = null;
        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM imgInfo where package_name=?", new String[]{String.valueOf(packageName)});
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        //if have icon already
                        String img64 = cursor.getString(cursor.getColumnIndex("img"));
                        byte[] decodedString = Base64.decode(img64, Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Marks the row with this _id as read, copying in the day's latest stats for the package. The summary refresh runs even when the database work failed.
     */
    public void markNotificationOpened(final Context context, String id, String packageName) {

        try {
            Calendar c1 = Calendar.getInstance();
            String date = MyApplication.monthDayFormat.format(c1.getTime());

            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            String query1 = "SELECT interaction_time,app_open_counter,interaction_time_median FROM notificationInfo where package_name=? AND status=1 AND interaction_time !=0 AND short_date=? ORDER BY long_date DESC LIMIT 1";
            Cursor cursor1 = db.rawQuery(query1, new String[]{String.valueOf(packageName), date});
            final Integer interactionTime_int = cursor1.getColumnIndex("interaction_time");
            final Integer openCounter_int = cursor1.getColumnIndex("app_open_counter");
            final Integer interactionMeanTime_int = cursor1.getColumnIndex("interaction_time_median");
            int interactionTime = 0;
            // The counter starts at 1, so with no earlier read row today the row is stored with
            // one open and, through the zero-mean rule below, a median of 1.
            int openCounter = 1;
            float interactionMeanTime = 0;


            if (cursor1.getCount() > 0) {
                // looping through all rows and adding to list
                if (cursor1.moveToFirst()) {
                    do {
                        interactionTime = cursor1.getInt(interactionTime_int);
                        // The counter is copied from the newest read row rather than incremented,
                        // so opening a second notification of the same package leaves it
                        // unchanged.
                        openCounter = cursor1.getInt(openCounter_int);
                        interactionMeanTime = cursor1.getFloat(interactionMeanTime_int);
                    } while (cursor1.moveToNext());
                }
            }
            cursor1.close();
            if (interactionMeanTime == 0f) {
                interactionMeanTime = openCounter;
            }

            ContentValues values = new ContentValues();
            values.put("interaction_time_median", interactionMeanTime);
            values.put("interaction_time", interactionTime);
            values.put("app_open_counter", openCounter);
            values.put("status", "1");
            // Only the row with this _id changes, unlike updateInteractionStats, which rewrites
            // the whole package-day.
            db.update("notificationInfo", values, "_id=?", new String[]{id});
            dbHelper.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
            showSummaryNotification(context);
        }
    }

    /**
     * True from API 21 (Lollipop) up, the first level with UsageStatsManager event queries.
     */
    public boolean isApiAbove20() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Reads the secure setting that lists enabled listener components and checks whether it
     * contains this package name as a substring. A missing setting or an exception gives false.
     */
    public boolean isNotificationListenerEnabled(Context context) {
        try {
            String packageName = context.getPackageName();
            String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            if (flat != null) {
                return flat.contains(packageName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns weekly buckets from one year ago to one minute from now. Without usage-access
     * permission the platform returns an empty list.
     */
    public List<UsageStats> getUsageStats(Context context) {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        Calendar calendar = Calendar.getInstance();
        long endTime = calendar.getTimeInMillis() + 60000;
        calendar.add(Calendar.YEAR, -1);
        long beginTime = calendar.getTimeInMillis();

        return usm.queryUsageStats(UsageStatsManager.INTERVAL_WEEKLY, beginTime, endTime);
    }

    /**
     * Returns the unread (status 0) rows, newest first, with their package name, app name, title
     * and description.
     */
    public List<NotificationInfo> getNotifications(Context context) {
        List<NotificationInfo> notifications = new ArrayList<>();
        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT package_name,app_name,title,description FROM notificationInfo WHERE status=? ORDER BY long_date DESC", new String[]{"0"});
            while (cursor.moveToNext()) {
                NotificationInfo notification = new NotificationInfo();
                notification.setPackageName(cursor.getString(0));
                notification.setAppName(cursor.getString(1));
                notification.setTitle(cursor.getString(2));
                notification.setDescription(cursor.getString(3));
                notifications.add(notification);
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifications;
    }

    /**
     * Removes the row outright instead of marking it read. The summary notification is not redrawn
     * here.
     */
    public void deleteNotification(Context context, String id) {
        try {
            dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            db.execSQL("DELETE FROM notificationInfo WHERE _id=?;", new Object[]{String.valueOf(id)});
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the ongoing summary under id 12345. Up to six slots show a top package's icon and
     * unread count, and tapping one broadcasts that package name to NotificationReceiverIntent. A
     * seventh Clear slot broadcasts check_all. When there are no unread rows, the notification is
     * cancelled instead of posted.
     */
    public void showSummaryNotification(final Context context) {
        List<String> mostInteractedApps = getTopNotifiedPackages(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_remote_view);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_notification_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setCustomContentView(remoteViews);

        Intent intent1 = new Intent(context, MainActivity.class);
        // Request code 99 with no flags returns any existing matching PendingIntent for
        // MainActivity instead of making a new one.
        PendingIntent resultIntent = PendingIntent.getActivity(context, 99, intent1, 0);


        // One Bundle and one Intent are reused for every slot. Each putExtras overwrites the
        // package key before its getBroadcast call, and that call takes the Intent's contents at
        // that moment.
        Bundle bundle = new Bundle();
        Intent intentPackage = new Intent(context, NotificationReceiverIntent.class);

        // Every slot is blanked first, so slots beyond the list size stay empty when fewer than
        // six packages have unread rows.
        remoteViews.setImageViewBitmap(R.id.img_app_first, null);
        remoteViews.setTextViewText(R.id.app_count_first, "");
        remoteViews.setImageViewBitmap(R.id.img_app_second, null);
        remoteViews.setTextViewText(R.id.app_count_second, "");
        remoteViews.setImageViewBitmap(R.id.img_app_third, null);
        remoteViews.setTextViewText(R.id.app_count_third, "");
        remoteViews.setImageViewBitmap(R.id.img_app_four, null);
        remoteViews.setTextViewText(R.id.app_count_four, "");
        remoteViews.setImageViewBitmap(R.id.img_app_five, null);
        remoteViews.setTextViewText(R.id.app_count_five, "");
        remoteViews.setImageViewBitmap(R.id.img_app_six, null);
        remoteViews.setTextViewText(R.id.app_count_six, "");
        remoteViews.setImageViewBitmap(R.id.img_app_seven, null);
        remoteViews.setTextViewText(R.id.app_count_seven, "");

        //by default every slot opens the main screen
        remoteViews.setOnClickPendingIntent(R.id.ly_app_first, resultIntent);
        remoteViews.setOnClickPendingIntent(R.id.ly_app_second, resultIntent);
        remoteViews.setOnClickPendingIntent(R.id.ly_app_third, resultIntent);
        remoteViews.setOnClickPendingIntent(R.id.ly_app_four, resultIntent);
        remoteViews.setOnClickPendingIntent(R.id.ly_app_five, resultIntent);
        remoteViews.setOnClickPendingIntent(R.id.ly_app_six, resultIntent);

        //set last ic checkbt icon
        remoteViews.setImageViewResource(R.id.img_app_seven, R.mipmap.ic_check_gray);
        remoteViews.setTextViewText(R.id.app_count_seven, context.getResources().getString(R.string.clear));

        bundle.putString(MyApplication.packageNameKey, "check_all");
        intentPackage.putExtras(bundle);
        // Slots use request codes 0–5 and check_all uses 6. PendingIntent matching ignores extras,
        // so distinct codes keep them apart, and FLAG_CANCEL_CURRENT replaces any earlier one with
        // the same code. scheduleRepeatingAlarm uses code 7 for the same receiver.
        PendingIntent checkAllPIntent = PendingIntent.getBroadcast(context, 6, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ly_app_seven, checkAllPIntent);

        // getTopNotifiedPackages returns at most six entries, so cases 0 to 5 cover all of them,
        // and index i fills the i-th slot.
        for (int i = 0; i < mostInteractedApps.size(); i++) {
            switch (i) {
                case 0:
                    String[] packageNameFirst = mostInteractedApps.get(i).split(";;");

                    // getAppIcon returns null when no icon is cached, which leaves this image
                    // blank.
                    remoteViews.setImageViewBitmap(R.id.img_app_first, getAppIcon(context, packageNameFirst[0]));
                    remoteViews.setTextViewText(R.id.app_count_first, packageNameFirst[1]); //no of notifications

                    bundle.putString(MyApplication.packageNameKey, packageNameFirst[0]);
                    intentPackage.putExtras(bundle);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.ly_app_first, pendingIntent);
                    break;

                case 1:
                    String[] packageNameSecond = mostInteractedApps.get(i).split(";;");

                    remoteViews.setImageViewBitmap(R.id.img_app_second, getAppIcon(context, packageNameSecond[0]));
                    remoteViews.setTextViewText(R.id.app_count_second, packageNameSecond[1]);

                    bundle.putString(MyApplication.packageNameKey, packageNameSecond[0]);
                    intentPackage.putExtras(bundle);
                    PendingIntent pendingIntentSecond = PendingIntent.getBroadcast(context, 1, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.ly_app_second, pendingIntentSecond);
                    break;

                case 2:
                    String[] packageNameThird = mostInteractedApps.get(i).split(";;");

                    remoteViews.setImageViewBitmap(R.id.img_app_third, getAppIcon(context, packageNameThird[0]));
                    remoteViews.setTextViewText(R.id.app_count_third, packageNameThird[1]);

                    bundle.putString(MyApplication.packageNameKey, packageNameThird[0]);
                    intentPackage.putExtras(bundle);
                    PendingIntent pendingIntentThird = PendingIntent.getBroadcast(context, 2, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.ly_app_third, pendingIntentThird);
                    break;

                case 3:
                    String[] packageNameFour = mostInteractedApps.get(i).split(";;");

                    remoteViews.setImageViewBitmap(R.id.img_app_four, getAppIcon(context, packageNameFour[0]));
                    remoteViews.setTextViewText(R.id.app_count_four, packageNameFour[1]);

                    bundle.putString(MyApplication.packageNameKey, packageNameFour[0]);
                    intentPackage.putExtras(bundle);
                    PendingIntent pendingIntentFour = PendingIntent.getBroadcast(context, 3, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.ly_app_four, pendingIntentFour);
                    break;
                case 4:
                    String[] packageNameFive = mostInteractedApps.get(i).split(";;");

                    remoteViews.setImageViewBitmap(R.id.img_app_five, getAppIcon(context, packageNameFive[0]));
                    remoteViews.setTextViewText(R.id.app_count_five, packageNameFive[1]);

                    bundle.putString(MyApplication.packageNameKey, packageNameFive[0]);
                    intentPackage.putExtras(bundle);
                    PendingIntent pendingIntentFive = PendingIntent.getBroadcast(context, 4, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.ly_app_five, pendingIntentFive);
                    break;
                case 5:
                    String[] packageNameSix = mostInteractedApps.get(i).split(";;");

                    remoteViews.setImageViewBitmap(R.id.img_app_six, getAppIcon(context, packageNameSix[0]));
                    remoteViews.setTextViewText(R.id.app_count_six, packageNameSix[1]);

                    bundle.putString(MyApplication.packageNameKey, packageNameSix[0]);
                    intentPackage.putExtras(bundle);
                    PendingIntent pendingIntentSix = PendingIntent.getBroadcast(context, 5, intentPackage, PendingIntent.FLAG_CANCEL_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.ly_app_six, pendingIntentSix);
                    break;

            }
        }
        builder.setContentIntent(resultIntent);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.app_name));
        // Ongoing, so the user cannot swipe it away; it changes only by being re-posted or
        // cancelled under the fixed id 12345.
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty list also comes from a database error in getTopNotifiedPackages, and that
        // cancels the summary too.
        if (mostInteractedApps.size() == 0) {
            notificationManager.cancel(12345);
        } else {
            notificationManager.notify(12345, builder.build());

        }
    }

    /**
     * Compares class names case-insensitively against each running service the platform reports.
     * From API 26 that list holds only the caller's own services, which would still include
     * PulsifyService.
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PulsifyService.class.getName().equalsIgnoreCase(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    //Scheduling 10mins Alarm
    public void scheduleRepeatingAlarm(Context context) {
        logDebug("alarm", "10 min alarm");
        try {
            AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, NotificationReceiverIntent.class);
            intent.putExtra(MyApplication.packageNameKey, "10_min_repeat");
            // Cancelling first means repeated calls replace the alarm instead of adding another.
            // Code 7 keeps it apart from the summary's check_all PendingIntent (code 6).
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 7, intent, 0);
            if (alarmService != null) {
                alarmService.cancel(pendingIntent);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            assert alarmService != null;
            // The first run is due now, then every 600000 ms (ten minutes). RTC_WAKEUP wakes the
            // device. From API 19 repeating alarms are inexact, so the spacing can drift.
            alarmService.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 600000L, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
