/*
 * Tests both list pages against four notifications from two apps. Three are from today: Anna and
 * Ben from Mail, and Dora from Chat. Carl's is a day older. Dora's interaction median of 0.5 puts
 * her last on the priority page but first on the time page. exercise() runs one scenario on either
 * page with the page limit at 2: a collapsed day, a footer click that expands it, a row tap, a
 * delete and a hide. rows() turns each adapter item into its type digit followed by its title, and
 * the expected lists are compared against that.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.notificationhub.adapter.NotificationListAdapter;
import com.vallerio.notificationhub.model.NotificationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The priority and time pages of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListsTest {
    /**
     * now is fixed once per test, so the saved times and the expected date and time strings agree.
     */
    private final long now = System.currentTimeMillis();
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        Fixtures.reset();
        Fixtures.installApp("com.example.mail", "Mail", Color.RED);
        Fixtures.installApp("com.example.chat", "Chat", Color.GREEN);
        // Carl lands in a second day group below today's, as the expected rows show.
        Fixtures.save("com.example.chat", "Carl", "See you", now - Fixtures.DAY);
        Fixtures.save("com.example.mail", "Anna", "Lunch", now - 3000);
        Fixtures.save("com.example.mail", "Ben", "Report", now - 2000);
        Fixtures.save("com.example.chat", "Dora", "Hi there", now - 1000);
        // Dora is the only row with a non-zero median, which sets her apart on the priority page.
        Fixtures.db().execSQL("UPDATE notificationInfo SET interaction_time_median=0.5 WHERE title='Dora'");
    }

    /**
     * Every call builds a fresh activity. The page number also indexes the fragment list. The
     * notification-access intent is consumed, so the next read returns the intent started by the
     * row tap.
     */
    private void open(int page) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        Fixtures.idle();
        list = activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.list_notification);
        shadowOf(activity).getNextStartedActivity(); // the notification-access settings
    }

    /** Each row as its type (0 row, 1 header, 2 footer) and title. */
    private List<String> rows() {
        Fixtures.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NotificationInfo item = ((NotificationListAdapter) list.getAdapter()).getNotification(i);
            // For these items the counter field holds the type digit and getDescription holds the
            // title, as the expected lists bear out.
            rows.add(item.getAppOpenCounter() + item.getDescription());
        }
        return rows;
    }

    /**
     * Calls the listener directly, with a null view and the position as id, then presses a button
     * of the dialog that appears. The positive button deletes the item, and the negative button
     * hides its app.
     */
    private void longPress(int position, int button) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /**
     * Tap, load more, delete and hide on the page, whose rows of today come in the given order;
     * hiding the first row's app leaves the rows given last.
     */
    private void exercise(int page, String[] today, String... afterHide) {
        // With the limit at 2, today's group opens collapsed. It shows a header, the first row and
        // a footer titled with the second row, as the first assertion shows.
        MyApplication.limit = 2;
        open(page);
        assertEquals(Arrays.asList("1" + today[0], "0" + today[0], "2" + today[1], "1Carl", "0Carl"), rows());
        // Position 2 is the footer; clicking it replaces the footer with today's remaining rows,
        // giving six items.
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("1" + today[0], "0" + today[0], "0" + today[1], "0" + today[2], "1Carl", "0Carl"), rows());

        // Row 1 shows today's first title and its stored description.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(today[0], ((TextView) row.findViewById(R.id.txt_msg_title)).getText().toString());
        assertEquals(Fixtures.column("SELECT description FROM notificationInfo WHERE title=?", today[0]).get(0),
                ((TextView) row.findViewById(R.id.txt_msg)).getText().toString());
        // Position 0 is the day header, which shows today's date in dayFullDateFormat.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(MyApplication.dayFullDateFormat.format(new Date(now)),
                ((TextView) header.findViewById(R.id.textSeparator)).getText().toString());

        // Tapping row 1 starts the package's launch intent and sets that row's status to 1.
        list.performItemClick(null, 1, 1);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        String pkg = Fixtures.column("SELECT package_name FROM notificationInfo WHERE title=?", today[0]).get(0);
        assertEquals(Fixtures.ctx().getPackageManager().getLaunchIntentForPackage(pkg).getComponent(), launched.getComponent());
        assertEquals(Collections.singletonList("1"), Fixtures.column("SELECT status FROM notificationInfo WHERE title=?", today[0]));

        // After the expansion, position 5 is Carl's row. Deleting it removes the row from the
        // table, and its now-empty header goes too, so six items become four.
        longPress(5, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows().size());
        assertEquals(Collections.emptyList(), Fixtures.column("SELECT _id FROM notificationInfo WHERE title='Carl'"));

        // Hiding records today[0]'s package in doNotTrackAppInfo and removes every row of that app
        // from the list.
        longPress(1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(afterHide), rows());
        assertEquals(Collections.singletonList(pkg), Fixtures.column("SELECT package_name FROM doNotTrackAppInfo"));
    }

    @Test
    public void priorityListOrdersByMedianThenNewest() {
        // Ben and Anna share median 0, so the newer Ben comes first, and Dora at 0.5 comes last.
        // Hiding Mail leaves only Dora, whose row at position 1 shows her time of one second ago.
        exercise(0, new String[]{"Ben", "Anna", "Dora"}, "1Dora", "0Dora");
        TextView time = list.getAdapter().getView(1, null, list).findViewById(R.id.txt_time);
        assertEquals(MyApplication.timeFormat.format(new Date(now - 1000)), time.getText().toString());
    }

    @Test
    public void timeListOrdersNewestFirst() {
        // The time page orders Dora, Ben, Anna, newest first. Hiding Chat removes Dora (Carl is
        // already gone) and leaves Mail's two rows under one header.
        exercise(1, new String[]{"Dora", "Ben", "Anna"}, "1Ben", "0Ben", "0Anna");
    }

    @Test
    public void emptyListShowsItsText() {
        // The table is emptied before the activity is built, so its first load finds nothing.
        Fixtures.db().delete("notificationInfo", null, null);
        open(0);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.txt_no_notifications).getVisibility() == View.VISIBLE);
    }
}
