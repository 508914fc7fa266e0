/*
 * Checks the background service and NotificationHelper against Robolectric's system services.
 * Usage events added to the shadow UsageStatsManager act as the user opening apps. TwoLineGeocoder
 * answers every location with a fixed address, and the connectivity shadow decides whether a
 * network is up. Each test starts from Fixtures.reset() with Mail installed, saves rows with
 * chosen timestamps and reads results back as strings through Fixtures.column.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;

import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** PulsifyService's tracking and location, and the system events. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceTest.TwoLineGeocoder.class)
public class ServiceTest {
    private final long now = System.currentTimeMillis();
    /**
     * This reads the same preferences the service writes, so stored values can be checked by key.
     */
    private final PreferenceHelper prefs = new PreferenceHelper();

    /** The geocoding service of the device: every place has a two-line address. */
    @Implements(Geocoder.class)
    public static class TwoLineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            address.setAddressLine(1, "Springfield");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.installApp("com.example.mail", "Mail", Color.RED);
    }

    private UsageStatsManager usage() {
        return (UsageStatsManager) Fixtures.ctx().getSystemService(Context.USAGE_STATS_SERVICE);
    }

    @Test
    public void timerMarksTheUsedAppsRowsRead() throws Exception {
        // The row is a minute old when the service starts.
        Fixtures.save("com.example.mail", "Anna", "Lunch", now - 60000);
        Robolectric.buildService(PulsifyService.class).create();
        // The foreground event of one second ago falls inside the window that getRecentlyUsedApps
        // looks at.
        shadowOf(usage()).addEvent("com.example.mail", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        Fixtures.await(() -> Fixtures.column("SELECT status FROM notificationInfo").equals(Collections.singletonList("1")));
        int seconds = Integer.parseInt(Fixtures.column("SELECT interaction_time FROM notificationInfo").get(0));
        // interaction_time counts the seconds from the row's time to the moment the row is marked.
        // That is at least 60 for a row saved a minute earlier, and the bound of 120 leaves room
        // for the polling.
        assertTrue(seconds >= 60 && seconds < 120);
    }

    @Test
    public void locationStoresTheWholeAddressForNewNotifications() {
        PulsifyService service = Robolectric.buildService(PulsifyService.class).create().get();
        Location location = new Location("gps");
        location.setLatitude(48.5);
        location.setLongitude(9.25);
        // Calling the listener directly stores "lat,lng" using Java's double text, so 48.5 and
        // 9.25 give "48.5,9.25". Notifications saved afterwards copy both the address and the
        // coordinates.
        service.onLocationChanged(location);
        assertEquals("48.5,9.25", prefs.getStringPref(Fixtures.ctx(), "PREF_LAT_LNG", ""));
        assertEquals("1 Main St, Springfield", prefs.getStringPref(Fixtures.ctx(), "PREF_LOCATION_ADDRESS", ""));
        Fixtures.save("com.example.mail", "Anna", "Lunch", now);
        assertEquals(Collections.singletonList("1 Main St, Springfield|48.5,9.25"),
                Fixtures.column("SELECT address||'|'||lat_lng FROM notificationInfo"));

        // The geocoder shadow would still answer, so it is the missing network alone that makes
        // the next update store "Unknown".
        shadowOf((ConnectivityManager) Fixtures.ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        location.setLatitude(40);
        service.onLocationChanged(location);
        assertEquals("Unknown", prefs.getStringPref(Fixtures.ctx(), "PREF_LOCATION_ADDRESS", ""));
    }

    @Test
    public void systemEventsStartTheServiceAndRefreshTheSummary() {
        // One unread row gives the summary something to show.
        Fixtures.save("com.example.mail", "Anna", "Lunch", now);
        NotificationManager manager = (NotificationManager) Fixtures.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildService(PulsifyService.class).create();
        // For each action, cancelAll clears the summary first, so a notification with id 12345
        // proves that this broadcast led to it being shown again; the action string names the
        // failing case.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, Intent.ACTION_TIME_CHANGED}) {
            manager.cancelAll();
            Fixtures.ctx().sendBroadcast(new Intent(action));
            Fixtures.idle();
            assertEquals(action, PulsifyService.class.getName(),
                    shadowOf(Fixtures.ctx()).getNextStartedService().getComponent().getClassName());
            assertNotNull(action, shadowOf(manager).getNotification(12345));
        }
    }

    @Test
    public void recentlyUsedAppsAreThoseOfTheLast19Seconds() {
        shadowOf(usage()).addEvent("com.example.old", now - 30000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        shadowOf(usage()).addEvent("com.example.mail", now - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage()).addEvent("com.example.chat", now - 4000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // With repeat, each package that has an event inside the window is listed once, in event
        // order: Mail at 5 s, then Chat at 4 s. The event 30 s back is outside the window. Without
        // repeat, the last event overall is Chat moving to the background, so nothing is returned.
        assertEquals(Arrays.asList("com.example.mail", "com.example.chat"),
                new NotificationHelper().getRecentlyUsedApps(Fixtures.ctx(), true));
        // Without repeat only a last event that brought its app to the front counts.
        assertEquals(Collections.emptyList(), new NotificationHelper().getRecentlyUsedApps(Fixtures.ctx(), false));
    }

    @Test
    public void interactionStatsCountOpensAndAverageTheTimes() {
        // start is taken before saving, so the row ages of 60 and 120 seconds are measured from
        // it.
        long start = System.currentTimeMillis();
        Fixtures.save("com.example.mail", "Anna", "Lunch", start - 120000);
        Fixtures.save("com.example.mail", "Ben", "Report", start - 60000);
        new NotificationHelper().updateInteractionStats(Fixtures.ctx(), "com.example.mail", null);
        List<String> rows = Fixtures.column("SELECT status||'|'||app_open_counter||'|'||interaction_time||'|'||interaction_time_median FROM notificationInfo");
        // Both of the app's rows receive identical stats.
        assertEquals(rows.get(0), rows.get(1));
        String[] stats = rows.get(0).split("\\|");
        // Status becomes 1, and the counter is 2 here, matching the app's two rows.
        assertEquals("1|2", stats[0] + "|" + stats[1]);
        // The time since the newest row, and the mean of its time and the older row's, in 1/10000.
        int seconds = Integer.parseInt(stats[2]);
        assertTrue(seconds >= 60 && seconds <= 62);
        // The older row's time is seconds plus 60. For example, with seconds equal to 61, the sum
        // 61+61+60 is 182, which halves to 91 and is stored as 0.0091.
        assertEquals((seconds + seconds + 60) / 2 / 10000.0, Double.parseDouble(stats[3]), 0.00001);
    }
}
