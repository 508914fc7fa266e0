/*
 * Shows a bar chart and a grid of the seven packages with the most stored notifications in a
 * period picked from a spinner. Each spinner selection starts an AppUsageTask. The task queries
 * the notificationInfo table in the background and fills the shared fields packageNames,
 * usageValues and maxUsage. Then, on the UI thread, it calls drawChart and rebinds the grid.
 * drawChart rounds maxUsage into a y-axis range, so it must run after the query has set it.
 * onResume hides or shows the in-app purchase banner from a stored subscription flag.
 */
package com.vallerio.notificationhub.graph;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.db.chart.Tools;
import com.db.chart.model.BarSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.BarChartView;
import com.db.chart.view.animation.Animation;
import com.vallerio.notificationhub.InAppBillingActivity;
import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.adapter.AppUsageAdapter;
import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AnalyticsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Context context;
    private DatabaseHelper dbHelper;
    private PreferenceHelper prefs = new PreferenceHelper();
    private AppCompatSpinner graphSpinner;
    private BarChartView barChart;
    private GridView usageGrid;
    private AppUsageAdapter usageAdapter;
    private RelativeLayout inAppBanner;
    private AppUsageTask usageTask;

    /**
     * Written by AppUsageTask on its background thread and read in onPostExecute. Entry i matches
     * bar i of usageValues, in descending count order.
     */
    private List<String> packageNames = null;
    /**
     * Seven entries, one per bar. The task leaves every label empty, so the x axis shows no text
     * under the bars.
     */
    private String[] dayLabels;
    private float[] usageValues;
    /**
     * Highest count from the last query. drawChart overwrites it with the rounded axis top, and
     * the task resets it to 0 before reading rows.
     */
    private int maxUsage = 2;

    /**
     * Rebuilds the chart from dayLabels and usageValues and fits the y axis to maxUsage. Above 20
     * the axis gets about ten steps: a max of 37 gives step ceil(3.7) = 4 and top 40. From 1 to 20
     * it gets two steps: 5 gives step ceil(2.5) = 3 and top 6. A max of 0 enters neither branch,
     * keeps step 2 and is raised to top 2, so the axis never has zero height.
     */
    private void drawChart() {
        int step = 2;
        try {
            barChart.reset();
            BarSet dataSet = new BarSet(dayLabels, usageValues);
            dataSet.setColor(getResources().getColor(R.color.colorAccent));
            barChart.addData(dataSet);

            barChart.setSetSpacing(Tools.fromDpToPx(0f));
            barChart.setBarSpacing(Tools.fromDpToPx(14f));
            barChart.setRoundCorners(Tools.fromDpToPx(1f));

            if (maxUsage > 20) {
                step = (int) Math.ceil(maxUsage / 10.0);
                maxUsage = 10 * step;
            } else if (maxUsage > 0) {
                step = (int) Math.ceil(maxUsage / 2.0);
                maxUsage = 2 * step;
            }
            if (maxUsage <= 0) {
                maxUsage = 2;
            }

            barChart.setBorderSpacing(0f)
                    .setAxisBorderValues(0, maxUsage, step)
                    .setXAxis(true)
                    .setXLabels(AxisController.LabelPosition.OUTSIDE)
                    .setYLabels(AxisController.LabelPosition.OUTSIDE)
                    .setLabelsColor(getResources().getColor(R.color.colorAccent));

            // The order array has one index per bar, 0 to 6, matching the seven slots of
            // usageValues.
            barChart.show(new Animation().setOverlap(0.5f, new int[]{0, 1, 2, 3, 4, 5, 6}));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analytics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        context = this;
        dbHelper = new DatabaseHelper(context);
        graphSpinner = (AppCompatSpinner) findViewById(R.id.spinner_choose_graph);
        barChart = (BarChartView) findViewById(R.id.barchart);
        usageGrid = (GridView) findViewById(R.id.gv_appusage_graph);
        inAppBanner = (RelativeLayout) findViewById(R.id.rl_place_inapp);
        AppCompatButton inAppButton = (AppCompatButton) findViewById(R.id.btn_inapp);

        // Spinner positions follow the graph_menu array. AppUsageTask reads them as 0 today, 1
        // last 7 days, 2 last 30 days.
        ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.graph_menu));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        graphSpinner.setAdapter(adapter);

        inAppButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(AnalyticsActivity.this, InAppBillingActivity.class);
                startActivity(mIntent);
            }
        });

        graphSpinner.setOnItemSelectedListener(this);
        // The grid only displays the packages; taps and long presses are turned off.
        usageGrid.setEnabled(false);
        usageGrid.setLongClickable(false);
        usageGrid.setClickable(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Spinner fires this once for the initial selection after its adapter is set, so the first
        // chart loads without user action. Each selection starts a fresh task; the tasks share the
        // activity's fields, so they run one at a time and only the latest one draws.
        if (usageTask != null) {
            usageTask.cancel(true);
        }
        usageTask = new AppUsageTask(position);
        usageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like back and simply finishes this activity.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check in-app subscription
        Boolean isUserSubcribed = prefs.getBooleanPref(context, "PREF_USER_SUBSCRIPTION", true);
        if (isUserSubcribed) {
            inAppBanner.setVisibility(View.GONE);
        } else {
            inAppBanner.setVisibility(View.VISIBLE);
        }
    }

    private class AppUsageTask extends AsyncTask<Void, Void, Void> {
        /**
         * Spinner position. Any value other than 1 or 2 leaves days at 0 and queries today only.
         */
        int period;

        private AppUsageTask(int period) {
            this.period = period;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            int days = 0;
            int index = 0;
            // Reset here, after the previous task's query, before this query appends to it.
            packageNames = new ArrayList<>();
            // Fresh arrays mean a failed query still leaves seven empty, zero-height bars for
            // onPostExecute to draw.
            dayLabels = new String[]{"", "", "", "", "", "", ""};
            usageValues = new float[]{0, 0, 0, 0, 0, 0, 0};

            try {
                final Calendar calendar = Calendar.getInstance();

                Date today = new Date();
                calendar.setTime(today);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                // The window ends at the last millisecond of today.
                long endLong = calendar.getTimeInMillis();
                switch (period) {
                    case 0: // Today
                        days = 0;
                        break;
                    case 1: // Last 7 days
                        days = -7;
                        break;
                    case 2: // Last 30 days
                        days = -30;
                        break;
                }
                // Start is midnight of the day that many days back, so each period includes today:
                // position 1 spans 8 calendar days and position 2 spans 31.
                calendar.add(Calendar.DAY_OF_YEAR, days);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long startLong = calendar.getTimeInMillis();

                SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
                // Rows come highest count first, and LIMIT 7 keeps index below the seven slots of
                // usageValues.
                Cursor cursor = db.rawQuery("SELECT package_name,COUNT(_id) FROM notificationInfo where long_date>=" + startLong +
                        " AND long_date<=" + endLong + " GROUP BY package_name ORDER BY COUNT(_id) DESC LIMIT 7", null);
                Integer indexPk = cursor.getColumnIndex("package_name");
                int usage;
                maxUsage = 0;
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        packageNames.add(cursor.getString(indexPk));
                        // Column 1 is COUNT(_id), read as text and parsed back to an int.
                        usage = Integer.parseInt(cursor.getString(1));
                        usageValues[index++] = usage;

                        if (usage > maxUsage) {
                            maxUsage = usage;
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
                dbHelper.close();
            } catch (Exception e) {
                // Any failure above is only logged. The task still returns, and onPostExecute
                // draws whatever was filled in before the failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (usageGrid != null) {
                // Runs on the UI thread after the query. The chart is drawn first, then the grid
                // is bound to the new packageNames, so both show the same result.
                drawChart();

                usageAdapter = new AppUsageAdapter(context, packageNames);
                usageGrid.setAdapter(usageAdapter);
            }
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
