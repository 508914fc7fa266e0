/*
 * Posts notifications to PulsifyNotificationListenerService and checks what it stores and what it
 * cancels. post builds a StatusBarNotification with a new id, registers it as active in the shadow
 * and calls onNotificationPosted, as the system would. Apps in doNotTrackAppInfo are not stored
 * but stay active. Empty titles and repeated posts are not stored. Apps in messagesAppInfo are
 * stored but removed from the active list. The test also checks the summary notification and that
 * the service is started only once.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private PulsifyNotificationListenerService service;
    /**
     * The id is incremented before each post, so every notification gets its own id, starting at
     * 1.
     */
    private int id;

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.installApp("com.example.mail", "Mail", Color.RED);
        Fixtures.installApp("com.example.chat", "Chat", Color.GREEN);
        service = Robolectric.buildService(PulsifyNotificationListenerService.class).create().get();
    }

    private StatusBarNotification post(String pkg, String title, String text) {
        Notification n = new Notification.Builder(Fixtures.ctx(), "c").setContentTitle(title).setContentText(text).build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++id, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification is registered before posting, so the service finds it among the active
        // notifications and can cancel it.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    @Test
    public void savesFilteredNotificationsAndCancelsHiddenApps() {
        ContentValues app = new ContentValues();
        app.put("package_name", "com.example.chat");
        // chat is do-not-track for the first five posts.
        Fixtures.db().insert("doNotTrackAppInfo", null, app);

        post("com.example.mail", "Anna", "Lunch at noon?");
        post("com.example.mail", "Ben", "Report attached");
        post("com.example.mail", "", "No title");
        post("com.example.mail", "Anna", "Lunch at noon?");
        post("com.example.chat", "Carl", "Not tracked");

        // Only the first Anna post and Ben are kept: the empty title and the repeated post are
        // dropped, and chat is not tracked.
        assertEquals(Arrays.asList("Anna|Lunch at noon?|Mail", "Ben|Report attached|Mail"),
                Fixtures.column("SELECT title||'|'||description||'|'||app_name FROM notificationInfo ORDER BY _id"));
        // Every stored row's short_date is today in MyApplication.monthDayFormat.
        assertEquals(Collections.singletonList(MyApplication.monthDayFormat.format(new java.util.Date())),
                Fixtures.column("SELECT DISTINCT short_date FROM notificationInfo"));
        // imgInfo gets a row for mail only; chat gets none.
        assertEquals(Collections.singletonList("com.example.mail"), Fixtures.column("SELECT package_name FROM imgInfo"));
        assertNotNull(shadowOf((NotificationManager) Fixtures.ctx().getSystemService("notification")).getNotification(12345));
        // The service starts with the first post and not again within 15 minutes.
        assertEquals(PulsifyService.class.getName(), shadowOf(Fixtures.ctx()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(Fixtures.ctx()).getNextStartedService());
        // Nothing was cancelled, so all five posts are still active.
        assertEquals(5, service.getActiveNotifications().length);

        Fixtures.db().delete("doNotTrackAppInfo", null, null);
        // The same ContentValues now put chat in messagesAppInfo, so it is hidden but no longer
        // untracked.
        Fixtures.db().insert("messagesAppInfo", null, app);
        StatusBarNotification hidden = post("com.example.chat", "Carl", "Hidden but kept");
        assertEquals(Collections.singletonList("Carl"), Fixtures.column("SELECT title FROM notificationInfo WHERE package_name='com.example.chat'"));
        // The hidden app's notification was saved but is no longer active.
        assertEquals(-1, Arrays.asList(service.getActiveNotifications()).indexOf(hidden));
    }
}
