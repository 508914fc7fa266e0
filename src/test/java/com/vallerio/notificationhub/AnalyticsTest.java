/*
 * Robolectric tests for AnalyticsActivity's bar chart and the subscription flow. Each test writes
 * notificationInfo rows directly, sets the period spinner and idles the main looper. It then reads
 * the chart's first data set and, through reflection, its y-axis settings. The bars are per-app
 * counts sorted from highest and padded to seven. The axis top is checked for an empty period and
 * for a large count. The last test follows the banner to InAppBillingActivity and turns
 * PlayBilling's paid flag on around a second click.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Color;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.vending.billing.PlayBilling;
import com.db.chart.model.ChartSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;
import com.db.chart.view.ChartView;
import com.vallerio.notificationhub.graph.AnalyticsActivity;
import com.vallerio.notificationhub.util.PreferenceHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The analytics chart and the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final PreferenceHelper prefs = new PreferenceHelper();
    /**
     * chart builds the activity on first use and reuses it, so later period changes act on the
     * same screen within a test.
     */
    private AnalyticsActivity activity;

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Writes count rows at time, time-1, time-2 and so on, so every row has its own timestamp;
     * only package_name and long_date are set.
     */
    private void store(String pkg, int count, long time) {
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put("package_name", pkg);
            row.put("long_date", time - i);
            Fixtures.db().insert("notificationInfo", null, row);
        }
    }

    private BarChartView chart(int period) {
        if (activity == null) {
            activity = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        }
        ((AppCompatSpinner) activity.findViewById(R.id.spinner_choose_graph)).setSelection(period);
        // The selection handling and the chart load run as posted main-looper work, so the looper
        // is idled before the chart is read.
        Fixtures.idle();
        return activity.findViewById(R.id.barchart);
    }

    private static float[] values(BarChartView chart) {
        // Only the first set is read; the assertions expect it to hold seven entries.
        ChartSet set = chart.getData().get(0);
        float[] values = new float[set.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = set.getValue(i);
        }
        return values;
    }

    /** Reads a setting of the chart's y-axis, which the library keeps to itself. */
    private static int axis(BarChartView chart, String name) {
        try {
            // verController is private to ChartView and the axis fields are private to
            // AxisController, so these names must match the chart library.
            Field controller = ChartView.class.getDeclaredField("verController");
            controller.setAccessible(true);
            Field field = AxisController.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(controller.get(chart));
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void chartsTheBusiestAppsOfThePeriod() {
        long now = System.currentTimeMillis();
        String[] apps = {"com.example.mail", "com.example.chat", "com.example.news", "com.example.old"};
        for (String app : apps) {
            Fixtures.installApp(app, app, Color.RED);
            // Each app first gets one notification saved eight days back. The delete below then
            // empties notificationInfo, so only the rows stored afterwards are counted.
            Fixtures.save(app, "Title", "Text", now - 8 * Fixtures.DAY);
        }
        Fixtures.db().delete("notificationInfo", null, null);
        store(apps[2], 1, now);
        store(apps[0], 3, now);
        store(apps[1], 2, now);
        // The four rows of com.example.old are eight days old: outside periods 0 and 1, inside
        // period 2.
        store(apps[3], 4, now - 8 * Fixtures.DAY);

        BarChartView chart = chart(0);
        // The bars are mail 3, chat 2 and news 1, padded to seven with zeros; old does not appear.
        assertArrayEquals(new float[]{3, 2, 1, 0, 0, 0, 0}, values(chart), 0);
        // The axis top is 4 even though the tallest bar is 3.
        assertEquals(4, axis(chart, "maxLabelValue"));
        GridView grid = activity.findViewById(R.id.gv_appusage_graph);
        // The grid has one entry per app with a bar, in bar order, and each entry shows an icon.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(apps[0], grid.getAdapter().getItem(0));
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
        assertArrayEquals(new float[]{3, 2, 1, 0, 0, 0, 0}, values(chart(1)), 0);
        // Over the longer period, old's 4 rows come first.
        assertArrayEquals(new float[]{4, 3, 2, 1, 0, 0, 0}, values(chart(2)), 0);
    }

    @Test
    public void axisTopIsTwoWhenEmptyAndTenStepsAboveTwenty() {
        BarChartView chart = chart(0);
        // An empty period still gives seven zero bars, with an axis top of 2.
        assertArrayEquals(new float[7], values(chart), 0);
        assertEquals(2, axis(chart, "maxLabelValue"));
        store("com.example.mail", 23, System.currentTimeMillis());
        chart = chart(2);
        // With 23 rows the axis goes up to 30 in steps of 3, which is ten steps.
        assertEquals(3, axis(chart, "step"));
        assertEquals(30, axis(chart, "maxLabelValue"));
    }

    @Test
    public void bannerOpensSubscriptionWhichNeedsAPurchase() {
        // Storing false makes the banner visible to a non-subscriber.
        prefs.putBooleanPref(Fixtures.ctx(), "PREF_USER_SUBSCRIPTION", false);
        chart(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_place_inapp).getVisibility());
        activity.findViewById(R.id.btn_inapp).performClick();
        assertEquals(InAppBillingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        InAppBillingActivity billing = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
        billing.findViewById(R.id.btn_subscribe).performClick();
        // Reading with a default of true still gives false, so the false stored at the start was
        // not overwritten.
        assertFalse(prefs.getBooleanPref(billing, "PREF_USER_SUBSCRIPTION", true));
        assertEquals(billing.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(billing.isFinishing());
        try {
            // setPaid is static state; the finally block turns it off again so a paid state cannot
            // carry into other tests.
            PlayBilling.setPaid(true);
            billing.findViewById(R.id.btn_subscribe).performClick();
        } finally {
            PlayBilling.setPaid(false);
        }
        assertTrue(prefs.getBooleanPref(billing, "PREF_USER_SUBSCRIPTION", false));
        // isFinishing becomes true once finish() has been called.
        assertTrue(billing.isFinishing());
    }
}
