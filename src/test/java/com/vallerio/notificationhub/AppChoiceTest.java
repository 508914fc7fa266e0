/*
 * Robolectric tests for the app-choice screens: onboarding, settings, hide notifications and do
 * not track. Every test installs three launchable apps, opens a screen and idles until the app
 * list loads. It then taps row checkboxes through AppListAdapter and reads the stored package
 * names back in sorted order. Each tap gets fresh row views from getView, so the checks see the
 * adapter's own state and not a single cached view. Select-all is tested as a plain toggle on the
 * hide screen and as a confirmed dialog on the do-not-track screen.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.vallerio.notificationhub.adapter.AppListAdapter;
import com.vallerio.notificationhub.onboard.OnboardActivity;
import com.vallerio.notificationhub.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Onboarding, settings, and the hide-notifications and do-not-track screens. */
@RunWith(RobolectricTestRunner.class)
public class AppChoiceTest {
    /**
     * A typed empty list to compare with the result of stored().
     */
    private static final List<String> NONE = Collections.emptyList();

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.installApp("com.example.mail", "Mail", Color.RED);
        Fixtures.installApp("com.example.chat", "Chat", Color.GREEN);
        Fixtures.installApp("com.example.news", "News", Color.BLUE);
    }

    private static AppListAdapter adapter(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        // A ListView with header views wraps its adapter in HeaderViewListAdapter, so that wrapper
        // is removed to reach AppListAdapter.
        return (AppListAdapter) (list.getAdapter() instanceof AppListAdapter ? list.getAdapter()
                : ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
    }

    /** Taps the checkbox of the app's row and returns whether the row is now checked. */
    private static boolean tap(AppListAdapter adapter, String pkg) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getPackageName(i).equals(pkg)) {
                // A null convertView gives a newly built row on each call. The second getView
                // therefore reads the checked state back from the adapter after the click.
                CheckBox box = adapter.getView(i, null, null).findViewById(R.id.cb_installed_apps);
                box.performClick();
                return ((CheckBox) adapter.getView(i, null, null).findViewById(R.id.cb_installed_apps)).isChecked();
            }
        }
        // The test fails with the package name when that package is not listed.
        throw new AssertionError(pkg);
    }

    private static List<String> stored(String table) {
        // Sorting by package name lets the result be compared with sorted expected lists.
        return Fixtures.column("SELECT package_name FROM " + table + " ORDER BY package_name");
    }

    @Test
    public void onboardingStoresChosenAppsAndOpensMain() {
        // A second app also labelled Chat checks that apps sharing a label are both listed.
        Fixtures.installApp("com.example.talk", "Chat", Color.YELLOW);
        OnboardActivity activity = Robolectric.buildActivity(OnboardActivity.class).setup().get();
        Fixtures.idle();
        AppListAdapter adapter = adapter(activity, R.id.lv_hide_noti_app_list);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            listed.add(adapter.getPackageName(i));
        }
        assertTrue(listed.containsAll(Arrays.asList("com.example.chat", "com.example.talk", "com.example.mail")));
        // Each tap writes at once: checking inserts the row and unchecking deletes it.
        assertTrue(tap(adapter, "com.example.chat"));
        assertEquals(Collections.singletonList("com.example.chat"), stored("messagesAppInfo"));
        assertFalse(tap(adapter, "com.example.chat"));
        assertEquals(NONE, stored("messagesAppInfo"));

        activity.findViewById(R.id.fbtn_onboarding_next).performClick();
        // Read with a default of true, PREF_ONBOARDING comes back false, so finishing onboarding
        // stored false.
        assertFalse(new PreferenceHelper().getBooleanPref(activity, "PREF_ONBOARDING", true));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Closed while its apps are still loading, the screen takes its progress dialog with it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<OnboardActivity> loading = Robolectric.buildActivity(OnboardActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        loading.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void settingsTogglesTheSummaryAndOpensTheAppScreens() {
        // A stored notification gives the summary something to show; the summary is checked under
        // notification id 12345.
        Fixtures.save("com.example.mail", "Anna", "Lunch", System.currentTimeMillis());
        NotificationManager manager = (NotificationManager) Fixtures.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = activity.findViewById(R.id.cb_notification_summary_widget);
        // The summary setting starts out checked.
        assertTrue(box.isChecked());
        box.performClick();
        // Unchecking removes the summary notification at once.
        assertNull(shadowOf(manager).getNotification(12345));
        assertFalse(new PreferenceHelper().getBooleanPref(activity, "PREF_NOTIFICATION_SUMMARY_WIDGET", true));
        box.performClick();
        // Checking the box again posts the summary right away.
        assertNotNull(shadowOf(manager).getNotification(12345));
        assertTrue(new PreferenceHelper().getBooleanPref(activity, "PREF_NOTIFICATION_SUMMARY_WIDGET", false));

        activity.findViewById(R.id.ll_hide_notification).performClick();
        assertEquals(HideNotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.ll_do_not_track).performClick();
        assertEquals(DoNotTrackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hideScreenListsStoredAppsFirstAndTogglesThem() {
        ContentValues app = new ContentValues();
        app.put("package_name", "com.example.news");
        // An app stored in advance should be listed first and start checked.
        Fixtures.db().insert("messagesAppInfo", null, app);
        HideNotificationActivity activity = Robolectric.buildActivity(HideNotificationActivity.class).setup().get();
        Fixtures.idle();
        AppListAdapter adapter = adapter(activity, R.id.lv_hide_noti_app_list);
        assertEquals("com.example.news", adapter.getPackageName(0));
        // The box starts checked, so this tap unchecks it and deletes its row.
        assertFalse(tap(adapter, "com.example.news"));
        assertTrue(tap(adapter, "com.example.mail"));
        assertEquals(Collections.singletonList("com.example.mail"), stored("messagesAppInfo"));

        // With only mail stored, select-all stores every listed app; a second click, with every
        // box now checked, removes them all.
        shadowOf(activity).clickMenuItem(R.id.action_all_select);
        assertTrue(stored("messagesAppInfo").containsAll(Arrays.asList("com.example.chat", "com.example.mail", "com.example.news")));
        shadowOf(activity).clickMenuItem(R.id.action_all_select);
        assertEquals(NONE, stored("messagesAppInfo"));
    }

    @Test
    public void doNotTrackDeletesStoredRowsAndConfirmsSelectAll() {
        Fixtures.save("com.example.mail", "Anna", "Lunch", System.currentTimeMillis());
        DoNotTrackActivity activity = Robolectric.buildActivity(DoNotTrackActivity.class).setup().get();
        Fixtures.idle();
        AppListAdapter adapter = adapter(activity, R.id.lv_do_not_track);
        assertTrue(tap(adapter, "com.example.mail"));
        assertEquals(Collections.singletonList("com.example.mail"), stored("doNotTrackAppInfo"));
        // Marking an app as do-not-track also deletes its saved notifications.
        assertEquals(NONE, stored("notificationInfo"));
        assertFalse(tap(adapter, "com.example.mail"));
        assertEquals(NONE, stored("doNotTrackAppInfo"));

        shadowOf(activity).clickMenuItem(R.id.action_all_select);
        // On this screen select-all first asks; nothing is stored until the dialog's positive
        // button is pressed.
        assertEquals(NONE, stored("doNotTrackAppInfo"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed inserts and the list refresh finish.
        Fixtures.idle();
        assertTrue(stored("doNotTrackAppInfo").containsAll(Arrays.asList("com.example.chat", "com.example.mail", "com.example.news")));
        // The full selected set is kept so the later re-selection can be compared with it.
        List<String> all = stored("doNotTrackAppInfo");

        // Each tap reads the boxes of that moment: one unchecked by hand asks again ...
        assertFalse(tap(adapter, "com.example.news"));
        shadowOf(activity).clickMenuItem(R.id.action_all_select);
        // Unchecking news removed only its own row.
        assertEquals(all.size() - 1, stored("doNotTrackAppInfo").size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertTrue(stored("doNotTrackAppInfo").containsAll(all));
        // ... and all checked by hand clears them at once.
        assertFalse(tap(adapter, "com.example.news"));
        assertTrue(tap(adapter, "com.example.news"));
        shadowOf(activity).clickMenuItem(R.id.action_all_select);
        assertEquals(NONE, stored("doNotTrackAppInfo"));
    }
}
