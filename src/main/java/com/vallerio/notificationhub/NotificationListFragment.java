/*
 * Shows stored notifications as a list grouped by date, where each date gets a header row, its
 * notifications and, once it reaches its row limit, a footer row that loads more rows for that
 * date. LoadNotificationsTask reads the notificationInfo table on a background thread and swaps
 * the result into the list the adapter shares. A load starts on first display, on swipe refresh,
 * on resume while visible, on a refresh broadcast, on a footer click and after hiding an app.
 * Tapping a row launches the app whose package it holds. Long-pressing a notification row offers
 * to delete that row, or to hide its app by recording it in doNotTrackAppInfo and deleting its
 * stored rows.
 */
package com.vallerio.notificationhub;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallerio.notificationhub.adapter.NotificationListAdapter;
import com.vallerio.notificationhub.model.NotificationInfo;
import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;
import com.vallerio.notificationhub.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every list row is a NotificationInfo whose appOpenCounter marks its kind: 1 for a date header, 0
 * for a notification and 2 for the footer that widens its date. The click, long-click and removal
 * code all branch on that value.
 */
public class NotificationListFragment extends Fragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    // AsyncTask to load tracked notifications from the database
    private LoadNotificationsTask loadTask;
    private ListView listView;
    private NotificationListAdapter adapter;
    /**
     * Set from getActivity() in onCreateView and null before that; setUserVisibleHint checks
     * swipeRefreshLayout for null, which also guards this field.
     */
    private Context context;
    private NotificationHelper repository;
    private PreferenceHelper preferences = new PreferenceHelper();
    private TextView emptyView;
    private DatabaseHelper database;
    /**
     * The same list instance is handed to the adapter, so onPostExecute refills it in place
     * instead of assigning a new list.
     */
    private List<NotificationInfo> notifications;
    // Number of notifications shown for the selected date, grows each time its footer is clicked
    private int dayLimit = MyApplication.limit;
    // Date whose list the user expanded by clicking its footer item
    private String selectedShortDate = "";


    // Receives refresh and search filter broadcasts
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast on this action must carry a "message" extra, since equals is called
            // on it directly.
            String key = intent.getStringExtra("message");
            if (key.equals(MyApplication.unreadNotificationsKey)) {
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (key.equals("search_filter")) {
                // The text in the "search" extra goes to the adapter's filter, which narrows the
                // rows already loaded without querying again.
                adapter.notifyDataSetChanged();
                adapter.getFilter().filter(intent.getStringExtra("search"));
            }
        }
    };

    // Shows a confirmation dialog to delete a notification or hide its app
    private void showRemoveDialog(final int position) {
        // Cancel does nothing, "hide app" removes the whole app and OK deletes only the pressed
        // row.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(getResources().getString(R.string.do_you_want_to_delete_this));
        builder.setNeutralButton(getResources().getString(R.string.btn_cancel), null);
        builder.setNegativeButton(getResources().getString(R.string.hide_app), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
               // getTitle holds the package_name column, as filled in by LoadNotificationsTask, so
               // this is the app's package.
               String packageName = adapter.getNotification(position).getTitle();
               // Runs before the delete; if the package is no longer installed, its label lookup
               // throws, so no do-not-track row is written, yet the stored rows are still deleted
               // next.
               addDoNotTrackApp(packageName);
               deleteNotificationsForPackage(packageName);
                // Rows and possibly whole dates disappear here, so the list is reloaded from the
                // database rather than edited row by row.
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                removeItem(position);
                dialog.dismiss();
            }
        });
        builder.show();
    }
    // Removes a notification from the list, together with a header left without items
    private void removeItem(final int position) {
        // getPackageName holds the row's _id column, so this deletes the single stored
        // notification. Only notification rows reach this method, and each follows its date
        // header, so position is at least 1.
        repository.deleteNotification(context, adapter.getNotification(position).getPackageName());
        adapter.removeItem(position);

        // After the removal, position points at the row that followed. For example, in [header A,
        // item, header B, item], removing index 1 leaves [header A, header B, item]. Count 3 is
        // greater than 1 and indexes 0 and 1 are both headers, so header A is dropped.
        if (adapter.getCount() > position) {
            // Remove header directly followed by another header
            if (adapter.getNotification(position - 1).getAppOpenCounter() == 1 && adapter.getNotification(position).getAppOpenCounter() == 1) {
                adapter.removeItem(position - 1);
            }
        } else if (adapter.getCount() == position) {
            // Remove header when it becomes empty
            if (adapter.getNotification(position - 1).getAppOpenCounter() == 1) {
                // The removed row was the last in the list, so a header just before it has nothing
                // left under it.
                adapter.removeItem(position - 1);
            }
        }

        // The adapter was edited directly, so the view is told to redraw.
        adapter.notifyDataSetChanged();
    }
    private void deleteNotificationsForPackage(String package_name) {
        try{
            // Rows are deleted by package_name, so every stored notification of the app goes,
            // across all dates.
            SQLiteDatabase db = database.getInstance().getWritableDatabase();
            // Deleted before the label lookup, which throws for a package that is not installed.
            db.delete("notificationInfo", "package_name=?", new String[]{package_name});

            database.close();

            PackageManager pm = context.getPackageManager();
            String app_name = pm.getApplicationInfo(package_name, 0).loadLabel(pm).toString();

            ContentValues valuesBlock = new ContentValues();
            valuesBlock.put("package_name", package_name);
            valuesBlock.put("app_name", app_name);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }
    /**
     * The label is looked up before writing, so a package that isn't installed throws
     * NameNotFoundException and nothing is inserted into doNotTrackAppInfo; the exception is only
     * printed.
     */
    public void addDoNotTrackApp(String package_name) {
        try{
            PackageManager pm = context.getPackageManager();
            String app_name = pm.getApplicationInfo(package_name, 0).loadLabel(pm).toString();

            SQLiteDatabase db = database.getInstance().getWritableDatabase();
            ContentValues valuesBlock = new ContentValues();
            valuesBlock.put("package_name", package_name);
            valuesBlock.put("app_name", app_name);
            db.insert("doNotTrackAppInfo", null, valuesBlock);

            database.close();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_priority, container, false);

        listView = (ListView) view.findViewById(R.id.list_notification);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        emptyView = (TextView) view.findViewById(R.id.txt_no_notifications);
        context = getActivity();
        database = new DatabaseHelper(context);
        repository = new NotificationHelper();
        notifications = new ArrayList<>();
        // The adapter is built over the empty list, which LoadNotificationsTask fills later.
        adapter = new NotificationListAdapter(context, notifications);
        listView.setAdapter(adapter);

        // The first load is posted 80 ms later through a Handler on the main thread, so it starts
        // after this method has returned the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 80);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                // A footer click reloads with a larger limit for the footer's date only; every
                // other date keeps MyApplication.limit.
                if (adapter.getNotification(position).getAppOpenCounter() == 2) {
                    // This local shadows the field; getAddress holds the short_date column.
                    String selectedShortDate = adapter.getNotification(position).getAddress();

                    // Each footer click widens the selected date by one more batch; with a limit
                    // of 5 it shows 5, then 10, then 15 rows. Another date starts from one batch.
                    if (!selectedShortDate.equals(NotificationListFragment.this.selectedShortDate)) {
                        dayLimit = MyApplication.limit;
                    }
                    dayLimit = dayLimit + MyApplication.limit;
                    NotificationListFragment.this.selectedShortDate = adapter.getNotification(position).getAddress();
                    loadTask = new LoadNotificationsTask();
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Header and notification rows both land here, and a header carries the same
                    // package as the first notification of its date.
                    String packageName = adapter.getNotification(position).getTitle();
                    if (!packageName.equalsIgnoreCase("")) {
                        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (appIntent != null) {
                            // getInteractionTime holds the status column, so a status of 0 is
                            // marked as opened once, before launching. No app with a launch intent
                            // means nothing happens.
                            if (adapter.getNotification(position).getInteractionTime() == 0) {
                                repository.markNotificationOpened(context, adapter.getNotification(position).getPackageName(), adapter.getNotification(position).getTitle());
                            }
                            appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(appIntent);
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only notification rows open the dialog. Returning true consumes the long press
                // for every row, so no plain click follows it.
                if (adapter.getNotification(position).getAppOpenCounter() == 0) {
                    showRemoveDialog(position);
                }
                return true;
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A reload clears the spinner in onPostExecute.
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return view;
    }


    // Cancel loading task on destroy
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the most recent task is referenced, so older tasks still running aren't cancelled.
        // A cancelled AsyncTask skips onPostExecute, so the views aren't touched after destroy.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; the receiver listens only between a visible
        // resume and the next pause.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page that is resumed but not visible neither loads nor listens for broadcasts until
        // setUserVisibleHint turns it visible.
        if (getUserVisibleHint()) {
            loadTask = new LoadNotificationsTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(mReceiver, new IntentFilter(MyApplication.unreadBroadcastAction));
        }
    }

    @Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
        // The else branch covers both hiding and becoming visible before being resumed, but only
        // once the view exists, since swipeRefreshLayout is set together with context.
        if (visible && isResumed()) {
            // Only call onResume manually if the fragment is already resumed
            onResume();
        } else if (swipeRefreshLayout != null) {
            // Hide the loading indicator, stop listening and cancel loading task
            swipeRefreshLayout.setRefreshing(false);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);

            if (loadTask != null && !loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
        }
    }


    // Loads notifications from the database in the background thread
    private class LoadNotificationsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Built only on the background thread, then handed to the shared list in onPostExecute on
         * the main thread.
         */
        List<NotificationInfo> notificationList = new ArrayList<>();

        // Load notifications
        @Override
        protected Void doInBackground(Void... params) {
            // Load notifications grouped by short date, up to the limit for each date
            try {
                SQLiteDatabase db = database.getInstance().getWritableDatabase();
                // One row per short_date, newest first by long_date; each date then gets its own
                // query below.
                String allShortDate = "SELECT short_date FROM notificationInfo GROUP BY short_date ORDER BY long_date DESC";
                Cursor allShortDateCursor = db.rawQuery(allShortDate, null);

                List<String> shortDateList = new ArrayList<>();
                if (allShortDateCursor.getCount() > 0) {
                    if (allShortDateCursor.moveToFirst()) {
                        do {
                            String short_date_result = allShortDateCursor.getString(allShortDateCursor
                                    .getColumnIndex("short_date"));
                            shortDateList.add(short_date_result);
                        } while (allShortDateCursor.moveToNext());
                    }
                }

                allShortDateCursor.close();

                // Carried across dates. Each date appears once in shortDateList, so the first row
                // of every date differs from the previous value and becomes a header.
                String pre_date = "";
                for (String shortDate : shortDateList) {
                    // Only the date whose footer was clicked uses the widened dayLimit; with a
                    // limit of 5 and dayLimit 10, that date shows up to 10 rows and the others up
                    // to 5.
                    int rowLimit = MyApplication.limit;
                    if (shortDate.equals(selectedShortDate)) {
                        rowLimit = dayLimit;
                    }
                    // LIMIT caps the rows per date, so a footer can appear only when the date has
                    // at least rowLimit stored rows.
                    String mainQuery = "SELECT * FROM notificationInfo WHERE short_date=?"
                            + " ORDER BY interaction_time_median ASC, long_date DESC LIMIT " + rowLimit + ";";
                    Cursor mainCursor = db.rawQuery(mainQuery, new String[]{shortDate});

                    // Get result columns
                    int id_col = mainCursor.getColumnIndex("_id");
                    int package_name_col = mainCursor.getColumnIndex("package_name");
                    int app_name_col = mainCursor.getColumnIndex("app_name");
                    int title_col = mainCursor.getColumnIndex("title");
                    int description_col = mainCursor.getColumnIndex("description");
                    int date_col = mainCursor.getColumnIndex("date");
                    int long_date_col = mainCursor.getColumnIndex("long_date");
                    int short_date_col = mainCursor.getColumnIndex("short_date");
                    int median_col = mainCursor.getColumnIndex("interaction_time_median");
                    int status_col = mainCursor.getColumnIndex("status");
                    int dateRowCount = 0;

                    // Iterate through the results and generate corresponding notifications.
                    // The first row of a date is added as its header (1) followed by a regular item (0),
                    // the row reaching the limit becomes the footer (2).
                    if (mainCursor.getCount() > 0) {
                        if (mainCursor.moveToFirst()) {
                            do {
                                NotificationInfo item = new NotificationInfo();
                                // Columns go to these setters: packageName gets _id, title gets
                                // package_name, appName gets app_name, description gets title,
                                // date gets description, latLng gets date, shortDate gets
                                // long_date, address gets short_date, notiKey gets
                                // interaction_time_median and interactionTime gets status. The
                                // click and removal code reads them back through those getters.
                                item.setPackageName(mainCursor.getString(id_col));
                                item.setTitle(mainCursor.getString(package_name_col));
                                item.setAppName(mainCursor.getString(app_name_col));
                                item.setDescription(mainCursor.getString(title_col));
                                item.setDate(mainCursor.getString(description_col));
                                item.setLongDate(null);
                                item.setLatLng(mainCursor.getString(date_col));
                                item.setShortDate(mainCursor.getString(long_date_col));
                                item.setAddress(mainCursor.getString(short_date_col));
                                item.setNotiKey(mainCursor.getString(median_col));
                                // A null or non-numeric status throws here, and the catch below
                                // ends the load with only the rows gathered so far.
                                item.setInteractionTime(Integer.parseInt(mainCursor.getString(status_col)));
                                dateRowCount += 1;
                                if (pre_date.equalsIgnoreCase(mainCursor.getString(short_date_col))) {
                                    pre_date = mainCursor.getString(short_date_col);
                                    // With a limit of 5, rows 2 to 4 become notifications and row
                                    // 5 becomes the footer. The first row is never tested here, so
                                    // a limit of 1 gives no footer.
                                    if (dateRowCount == rowLimit) {
                                        item.setAppOpenCounter(2);
                                    } else {
                                        item.setAppOpenCounter(0);
                                    }
                                    notificationList.add(item);
                                } else {
                                    pre_date = mainCursor.getString(short_date_col);
                                    // The first row of a date is added twice: once as the header
                                    // and once, below, as a regular notification row.
                                    item.setAppOpenCounter(1);
                                    notificationList.add(item);

                                    NotificationInfo item_two = new NotificationInfo();
                                    item_two.setAppOpenCounter(0);
                                    item_two.setPackageName(mainCursor.getString(id_col));
                                    item_two.setTitle(mainCursor.getString(package_name_col));
                                    item_two.setAppName(mainCursor.getString(app_name_col));
                                    item_two.setDescription(mainCursor.getString(title_col));
                                    item_two.setDate(mainCursor.getString(description_col));
                                    item_two.setLongDate(null);
                                    item_two.setLatLng(mainCursor.getString(date_col));
                                    item_two.setShortDate(mainCursor.getString(long_date_col));
                                    item_two.setAddress(mainCursor.getString(short_date_col));
                                    item_two.setNotiKey(mainCursor.getString(median_col));
                                    item_two.setInteractionTime(Integer.parseInt(mainCursor.getString(status_col)));
                                    notificationList.add(item_two);
                                }
                            } while (mainCursor.moveToNext());
                        }
                    }

                    mainCursor.close();
                }

                // The helper is closed after every date is read, so it is opened again at the
                // start of each load.
                database.close();
            } catch (Exception e) {
                // Rows collected before the failure are still shown, since onPostExecute publishes
                // whatever notificationList holds.
                e.printStackTrace();
            }
            return null;
        }

        // Show notifications in the ListView as a result
        @Override
        protected void onPostExecute(Void result) {
            // Replaces the contents rather than the list, so the adapter keeps the instance it was
            // given.
            notifications.clear();
            notifications.addAll(notificationList);
            adapter.notifyDataSetChanged();
            listView.invalidateViews();
            if (notificationList.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // Stops the spinner for every kind of load, not only for swipe refreshes.
            swipeRefreshLayout.setRefreshing(false);

            if (getUserVisibleHint()) {
                // The summary notification is shown only when this page is visible and the
                // preference is on, which it is by default when unset.
                if (preferences.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                    repository.showSummaryNotification(context);
                }
            }

            super.onPostExecute(result);
        }

    }
}
