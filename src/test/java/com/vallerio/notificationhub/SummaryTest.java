/*
 * Tests the summary notification. setUp installs three apps with 3, 2 and 1 unread rows. slots()
 * inflates the notification's RemoteViews and reads its seven count slots. send() fires the
 * broadcast PendingIntent that NotificationHelper registered under a given request code, which is
 * how a tap on a slot is simulated. The class shadow copies each broadcast Intent at creation, so
 * a later change the helper makes to a reused Intent object cannot alter intents that have already
 * been handed out.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallerio.notificationhub.receiver.NotificationReceiverIntent;
import com.vallerio.notificationhub.util.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Arrays;
import java.util.Collections;

/** The summary notification, its slot taps and the 10-minute alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SummaryTest.ParceledPendingIntent.class)
public class SummaryTest {

    /**
     * Android parcels a PendingIntent's intent to the system when it is made, so later changes to
     * the Intent object don't reach it; Robolectric keeps the object. This plays the system's part.
     */
    @Implements(PendingIntent.class)
    public static class ParceledPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // Copying the Intent here does the part that parceling does on a device.
            return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
        }
    }

    private final NotificationManager manager = (NotificationManager) Fixtures.ctx().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        Fixtures.reset();
        long now = System.currentTimeMillis();
        String[] apps = {"com.example.mail", "com.example.chat", "com.example.news"};
        for (int i = 0; i < apps.length; i++) {
            Fixtures.installApp(apps[i], apps[i], Color.rgb(80 * i, 100, 200));
            // App i gets 3 − i rows. Mail's rows are 1 to 3 s old, Chat's 11 and 12 s, and News's
            // 21 s.
            for (int n = 0; n < 3 - i; n++) {
                Fixtures.save(apps[i], "Title " + n, "Text " + n, now - 1000 * (10 * i + n + 1));
            }
        }
    }

    /** The counts of the slots, the Clear slot last, or null when no summary is shown. */
    private String slots() {
        // 12345 is the id under which the helper posts the summary.
        Notification summary = shadowOf(manager).getNotification(12345);
        if (summary == null) {
            return null;
        }
        View view = summary.contentView.apply(Fixtures.ctx(), new FrameLayout(Fixtures.ctx()));
        StringBuilder counts = new StringBuilder();
        // The seven slots are looked up by resource name. Unused slots give empty text, which trim
        // and the space collapse remove, so three apps read "3 2 1 Clear".
        for (String n : new String[]{"first", "second", "third", "four", "five", "six", "seven"}) {
            int id = Fixtures.ctx().getResources().getIdentifier("app_count_" + n, "id", Fixtures.ctx().getPackageName());
            counts.append(((TextView) view.findViewById(id)).getText()).append(' ');
        }
        return counts.toString().trim().replaceAll(" +", " ");
    }

    private void send(int requestCode) throws Exception {
        Intent intent = new Intent(Fixtures.ctx(), NotificationReceiverIntent.class);
        // FLAG_NO_CREATE returns only a PendingIntent the helper already made; otherwise it
        // returns null, and send() then throws. Intents match without regard to extras, so the
        // request code is what selects the slot.
        PendingIntent.getBroadcast(Fixtures.ctx(), requestCode, intent, PendingIntent.FLAG_NO_CREATE).send();
        Fixtures.idle();
    }

    @Test
    public void summarySlotsOpenAppsAndClearMarksAllRead() throws Exception {
        new NotificationHelper().showSummaryNotification(Fixtures.ctx());
        assertEquals("3 2 1 Clear", slots());

        // Request code 1 is the second slot, Chat. It launches Chat, marks both of Chat's rows
        // read and redraws the summary without that slot.
        send(1);
        Intent launched = shadowOf(Fixtures.ctx()).getNextStartedActivity();
        assertEquals("com.example.chat", launched.getComponent().getPackageName());
        assertEquals(Arrays.asList("1", "1"), Fixtures.column("SELECT status FROM notificationInfo WHERE package_name='com.example.chat'"));
        assertEquals("3 1 Clear", slots());

        // Request code 6 is the Clear slot: every row turns read and the summary is removed.
        send(6);
        assertEquals(Collections.emptyList(), Fixtures.column("SELECT _id FROM notificationInfo WHERE status=0"));
        assertNull(slots());
    }

    @Test
    public void alarmStartsTheServiceAfterASummary() throws Exception {
        NotificationHelper helper = new NotificationHelper();
        helper.scheduleRepeatingAlarm(Fixtures.ctx());
        helper.showSummaryNotification(Fixtures.ctx());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Fixtures.ctx().getSystemService(Context.ALARM_SERVICE));
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        // The alarm's intent carries the marker "10_min_repeat" under packageNameKey.
        assertEquals("10_min_repeat", shadowOf(alarm).getSavedIntent().getStringExtra(MyApplication.packageNameKey));
        alarm.send();
        Fixtures.idle();
        assertEquals(PulsifyService.class.getName(), shadowOf(Fixtures.ctx()).getNextStartedService().getComponent().getClassName());
        // Firing the alarm starts the service but marks no row as read.
        assertEquals(Collections.emptyList(), Fixtures.column("SELECT _id FROM notificationInfo WHERE status=1"));
    }
}
