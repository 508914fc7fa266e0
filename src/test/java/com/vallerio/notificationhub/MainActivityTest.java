/*
 * Checks the main screen against a seeded database. setUp installs one app and saves two of its
 * notifications. The first test builds MainActivity and checks, in order: the settings screen it
 * opens, the two tab pages' list counts as the search query changes, the targets of the menu
 * items, and startup work that runs only once. The second test marks notification access as
 * granted, so the activity asks for usage access instead.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.vallerio.notificationhub.graph.AnalyticsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.installApp("com.example.mail", "Mail", Color.RED);
        long now = System.currentTimeMillis();
        // Both rows are a second or two old, so they fall in the same day.
        Fixtures.save("com.example.mail", "Anna", "New mail from the office", now - 2000);
        Fixtures.save("com.example.mail", "Ben", "Report", now - 1000);
    }

    /**
     * page indexes the fragment manager's list, which assumes the pages' fragments were added in
     * page order. The count covers every adapter row, headers included, so it is not the number of
     * notifications; Fixtures.idle first lets the background load land.
     */
    private int count(MainActivity activity, int page) {
        Fixtures.idle();
        ListView list = activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.list_notification);
        return list.getAdapter().getCount();
    }

    @Test
    public void mainScreenListsSearchesAndOpensMenus() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Without notification access, the activity first sends the user to the listener settings.
        // Reading that intent consumes it, so the menu clicks later yield their own intents.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadow.getNextStartedActivity().getAction());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Priority", tabs.getTabAt(0).getText());
        assertEquals("Time", tabs.getTabAt(1).getText());
        assertEquals(3, count(activity, 0));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("Mail", false);
        // await polls until the count matches rather than checking once. "Mail" leaves one fewer
        // row, and an empty query brings back all three.
        Fixtures.await(() -> count(activity, 0) == 2);
        search.setQuery("", false);
        Fixtures.await(() -> count(activity, 0) == 3);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The time page starts with the same three rows; "report" then narrows it by one, which
        // shows the search is not case-sensitive for Ben's "Report".
        assertEquals(3, count(activity, 1));
        search.setQuery("report", false);
        Fixtures.await(() -> count(activity, 1) == 2);

        // clickMenuItem calls the activity's menu handler directly; each item's started intent is
        // read and consumed in turn.
        shadow.clickMenuItem(R.id.action_analytics);
        assertEquals(AnalyticsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Startup work runs once per process.
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // One alarm and one service start come from building the first activity.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(PulsifyService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // A second activity in the same process queues no new service start; the earlier read has
        // already consumed the first one, so null here means nothing new was started.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void withNotificationAccessAsksForUsageAccess() {
        // The activity reads this secure setting, the package name joined by a slash to the
        // listener class, to decide that notification access is granted.
        Settings.Secure.putString(Fixtures.ctx().getContentResolver(), "enabled_notification_listeners",
                Fixtures.ctx().getPackageName() + "/" + PulsifyNotificationListenerService.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
