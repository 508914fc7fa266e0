/*
 * Builds the main screen from a two-page ViewPager bound to a TabLayout. On the first onCreate in
 * a process it schedules the repeating alarm and starts PulsifyService. On every onCreate it sends
 * the user to the system screen for notification-listener access, or for usage access on newer
 * APIs, until that access is granted. Each change to the search text goes out as a local broadcast
 * on MyApplication.unreadBroadcastAction, and the menu opens AnalyticsActivity or
 * SettingsActivity.
 */
package com.vallerio.notificationhub;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.vallerio.notificationhub.graph.AnalyticsActivity;
import com.vallerio.notificationhub.util.NotificationHelper;

/**
 * Main screen: the priority and time lists as two tabs, a search that filters the visible list,
 * and the menu to analytics and settings.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Each activity instance creates its own helper and uses it for the alarm, the listener check
     * and the usage-stats probe.
     */
    private NotificationHelper notificationStore = new NotificationHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter drives each page's setUserVisibleHint, which the fragments use to
        // load and listen only while visible.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the priority list and any other position is the time list;
                // getCount limits positions to 0 and 1.
                return position == 0 ? new NotificationListFragment() : new NotificationTimeFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles use the same position rule as getItem, so each tab label matches its
                // page.
                return getString(position == 0 ? R.string.tab_priority : R.string.tab_time);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        // The alarm and the service are started once per process.
        if (!MyApplication.initialized) {
            // The flag is set before the work starts, so a recreated MainActivity in the same
            // process, for example after rotation, skips both; Fixtures.reset clears it between
            // tests.
            MyApplication.initialized = true;
            notificationStore.scheduleRepeatingAlarm(this);
            startService(new Intent(this, PulsifyService.class));
        }

        // At most one settings screen opens per onCreate. Listener access is asked for first, and
        // usage access only once listener access is granted.
        if (!notificationStore.isNotificationListenerEnabled(this)) {
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } else if (notificationStore.isApiAbove20() && notificationStore.getUsageStats(this).isEmpty()) {
            // No usage stats means usage access is not granted.
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, because
                // filtering already happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The visible list's fragment filters its rows on this broadcast.
                Intent intent = new Intent(MyApplication.unreadBroadcastAction);
                // The "message" extra names the request. "search_filter" tells it apart from the
                // unreadNotificationsKey reload that NotificationReceiverIntent sends on the same
                // action.
                intent.putExtra("message", "search_filter");
                intent.putExtra("search", newText);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                // Returning true marks the text change as handled.
                return true;
            }
        });
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_analytics:
                startActivity(new Intent(this, AnalyticsActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                // Other items, such as the home button, fall back to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
