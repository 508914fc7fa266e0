/*
 * Shared helpers for the Robolectric tests. reset puts MyApplication's static fields back and
 * makes AsyncTasks run inline. installApp registers a package with a launcher entry and an icon in
 * the shadow PackageManager. save, db and column write to and read from the app's SQLite database.
 * idle drains posted main-looper work, and await repeats idle with sleeps for work running on
 * other threads. Each test's setUp calls reset before any screen is built.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.util.NotificationHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Installed apps, stored rows and waits shared by the tests. */
final class Fixtures {
    /**
     * Milliseconds in a day: 24*3600*1000 = 86,400,000; the L makes the last multiplication, and
     * so the result, a long.
     */
    static final long DAY = 24 * 3600 * 1000L;

    private Fixtures() {
    }

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resets the app's process-wide state and runs AsyncTasks on the calling thread. */
    static void reset() {
        // Static fields outlive a single test within one process, so each one is set back here.
        MyApplication.lastSavedPackage = "";
        MyApplication.initialized = false;
        MyApplication.limit = 16;
        // With inline execution, a screen's loading task finishes during setup or idle with no
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Installs a launchable app with a label and a bitmap icon of its own colour. */
    static void installApp(String pkg, String label, int color) {
        PackageManager pm = ctx().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = info.applicationInfo;
        // The MAIN/LAUNCHER resolve info for this package is what makes the app launchable and
        // listed among launcher apps.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
        // An 8x8 bitmap filled with the given colour gives each app its own non-null icon.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(pm).setApplicationIcon(pkg, new BitmapDrawable(ctx().getResources(), icon));
    }

    /** Saves a notification through the app's own path, posted at the given time. */
    static void save(String pkg, String title, String text, long time) {
        // The key is built from the time, so two saves at the same time share a key; the time is
        // passed as a string.
        new NotificationHelper().saveNotification(ctx(), "key" + time, pkg, title, text, String.valueOf(time));
    }

    static SQLiteDatabase db() {
        return new DatabaseHelper(ctx()).getInstance().getWritableDatabase();
    }

    /** The first column of each row of the query. */
    static List<String> column(String sql, String... args) {
        List<String> values = new ArrayList<>();
        // args fill the ? placeholders in sql; the cursor is closed once every row is read.
        Cursor cursor = db().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    static void idle() {
        // Runs every task due on the paused main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 tries, 100 ms apart (about 30 s), before the test fails.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("condition not met in time");
    }
}
