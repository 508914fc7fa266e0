/*
 * Shows the stored notifications as one flat list grouped by day, newest day first, where each day
 * starts with a header row and may end with an expand row once it reaches its row cap.
 * LoadNotificationsTask reads the notificationInfo table off the main thread and then refills the
 * list that the adapter shows. Swipe refresh, an unread broadcast, resuming after a finished load
 * and tapping an expand row each start a new task. Rows are told apart by their app open counter:
 * 1 for a header, 0 for a plain row and 2 for an expand row. Long-pressing a plain row lets the
 * user delete that row or hide the app, which records it in doNotTrackAppInfo and deletes all of
 * its rows.
 */
package com.vallerio.notificationhub;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.model.NotificationInfo;
import com.vallerio.notificationhub.util.NotificationHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class NotificationTimeFragment extends Fragment {

    /**
     * The hosting activity, set in onCreateView, so the helpers and listeners below can only run
     * after the view has been created.
     */
    private Context context;
    private ListView listView;
    private NotificationListAdapter adapter;

    /**
     * The list object passed to the adapter's constructor; onPostExecute clears and refills this
     * same object instead of assigning a new one.
     */
    private List<NotificationInfo> notifications;
    /**
     * Each start overwrites this, so onDestroy and hiding the fragment cancel only the most recent
     * load; an earlier task can still finish and refill the list.
     */
    private LoadNotificationsTask loadTask;

    private DatabaseHelper database;
    private NotificationHelper store;
    private TextView emptyView;

    /**
     * A helper object used to read the application's preferences.
     */
    private PreferenceHelper prefs = new PreferenceHelper();

    private SwipeRefreshLayout refreshLayout;

    //Set once a load has finished; onResume only reloads the content after that
    private boolean needsReload = false;
    /**
     * Row cap for selectedDate only, grown one batch per expand tap; every other day uses
     * MyApplication.limit.
     */
    private int historyLimit = MyApplication.limit;
    /**
     * The day, as a short_date string, whose expand row was tapped last.
     */
    private String selectedDate = "";

    /**
     * Registered in onResume only while the fragment is visible, and unregistered in onPause or
     * when it is hidden, so broadcasts are handled only on screen.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {

            // The "message" extra picks the action: the unread key reloads from the database,
            // while "search_filter" only filters the rows already loaded.
            String category = intent.getStringExtra("message");

            if(category.equals(MyApplication.unreadNotificationsKey)) {

                //Load new notifications
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if(category.equals("search_filter")) {
            	
            	String searchText = intent.getStringExtra("search"); 
            	adapter.getFilter().filter(searchText);
            }
        }
    };

    /**
     * Builds the full row list in items on a worker thread and hands it to the UI list in
     * onPostExecute, so the adapter's list is only changed on the main thread.
     */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {

        List<NotificationInfo> items = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {

            try {
                SQLiteDatabase db = database.getInstance().getWritableDatabase();
                // Yields one row per day; only its short_date is read, and the DESC order on
                // long_date sets the order of the day sections.
                String selectQuery = "SELECT * FROM notificationInfo GROUP BY short_date ORDER BY long_date DESC";
                Cursor cursor = db.rawQuery(selectQuery, null);

                // These indexes are reused for cursor2 as well, which works because both queries
                // select every column of the same table.
                Integer id = cursor.getColumnIndex("_id");
                Integer package_name = cursor.getColumnIndex("package_name");
                Integer app_name = cursor.getColumnIndex("app_name");
                Integer title = cursor.getColumnIndex("title");
                Integer description = cursor.getColumnIndex("description");
                Integer date = cursor.getColumnIndex("date");
                Integer long_date = cursor.getColumnIndex("long_date");
                Integer short_date = cursor.getColumnIndex("short_date");
                Integer status = cursor.getColumnIndex("status");

                List<String> dates = new ArrayList<>();

                // With no rows, dates stays empty, the loop below adds nothing and onPostExecute
                // shows the empty view.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {

                            dates.add(cursor.getString(short_date));

                        } while (cursor.moveToNext());
                    }
                }

                cursor.close();

                //get list of notifications by date
                String date_filter = "";

                for (String d : dates) {

                    // For example, with MyApplication.limit at 20 and historyLimit at 40, the
                    // selected day reads up to 40 rows and every other day reads up to 20.
                    int limit = MyApplication.limit;
                    if(d.equals(selectedDate)){
                       limit = historyLimit;
                    }

                    int count_notifications = 0;

                    // The int limit is joined into the SQL text while the day is bound as an
                    // argument; _id DESC puts a day's newest rows first.
                    String selectQuery2 = "SELECT * FROM notificationInfo WHERE short_date=? ORDER BY _id DESC LIMIT "+limit+";";
                    Cursor cursor2 = db.rawQuery(selectQuery2, new String[]{d});
                    if (cursor2.getCount() > 0) {
                        if (cursor2.moveToFirst()) {
                            do {

                                count_notifications++;

                                NotificationInfo notification = new NotificationInfo();
                                // Same field mapping as NotificationListFragment's loader, which
                                // the shared adapter reads: package name gets the row _id, title
                                // gets package_name, address gets short_date, interaction time
                                // gets status and the app open counter holds the row type.
                                notification.setPackageName(cursor2.getString(id));
                                notification.setTitle(cursor2.getString(package_name));
                                notification.setAppName(cursor2.getString(app_name));
                                notification.setDescription(cursor2.getString(title));
                                notification.setDate(cursor2.getString(description));
                                notification.setLongDate(null);
                                notification.setLatLng(cursor2.getString(date));
                                notification.setShortDate(cursor2.getString(long_date));
                                notification.setAddress(cursor2.getString(short_date));
                                // A null or non-numeric status makes parseInt throw, which ends
                                // the whole load in the catch below.
                                notification.setInteractionTime(Integer.parseInt(cursor2.getString(status)));

                                // date_filter holds the day of the previous row; since the days
                                // are distinct, the first row of each day always takes the else
                                // branch.
                                if (date_filter.equalsIgnoreCase(cursor2.getString(short_date))) {
                                    date_filter = cursor2.getString(short_date);

                                    // The row that fills the cap becomes the expand row (app open
                                    // counter 2) instead of a plain row, so a date with exactly that many
                                    // rows also ends with one.
                                    if(count_notifications == limit){
                                        // With a limit of 20, a full day gives a header, 19 plain
                                        // rows and the 20th row as the expand row; a first row
                                        // never reaches this check, so a limit of 1 gives no
                                        // expand row.
                                        notification.setAppOpenCounter(2);
                                    } else {
                                        notification.setAppOpenCounter(0);
                                    }

                                } else {
                                    date_filter = cursor2.getString(short_date);
                                    // The header (counter 1) carries the first row's data,
                                    // including its id and package, and is followed by a counter
                                    // 0 copy of the same row.
                                    notification.setAppOpenCounter(1);
                                    items.add(notification);
                                    notification = new NotificationInfo();
                                    notification.setAppOpenCounter(0);
                                    notification.setPackageName(cursor2.getString(id));
                                    notification.setTitle(cursor2.getString(package_name));
                                    notification.setAppName(cursor2.getString(app_name));
                                    notification.setDescription(cursor2.getString(title));
                                    notification.setDate(cursor2.getString(description));
                                    notification.setLongDate(null);
                                    notification.setLatLng(cursor2.getString(date));
                                    notification.setShortDate(cursor2.getString(long_date));
                                    notification.setAddress(cursor2.getString(short_date));
                                    notification.setInteractionTime(Integer.parseInt(cursor2.getString(status)));
                                }

                                items.add(notification);

                            } while (cursor2.moveToNext());


                        }

                    }

                    cursor2.close();

                }

                // Closed once after all days are read, not after each query.
                database.close();

            } catch (Exception e) {
                // Any exception stops the load here, yet onPostExecute still runs and shows
                // whatever items were gathered before it.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            //Clear previous data
            notifications.clear();

            //Add new data
            notifications.addAll(items);

            adapter.notifyDataSetChanged();
            // Forces the visible rows to rebind along with the data change notified above.
            listView.invalidateViews();

            if (items.size() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            refreshLayout.setRefreshing(false);

            // The summary notification is posted only while this page is visible and the
            // preference, which defaults to true, is on.
            if (getUserVisibleHint()) {
                if (prefs.getBooleanPref(context, "PREF_NOTIFICATION_SUMMARY_WIDGET", true)) {
                    store.showSummaryNotification(context);
                }
            }

            // From now on onResume reloads; before the first load finishes, a resume does not
            // start a second one.
            needsReload = true;

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Offers three choices: cancel does nothing, hide app records the app and removes all its
     * rows, and OK removes only the pressed row.
     */
    private void showDeleteDialog(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        dialog.setMessage(getResources().getString(R.string.do_you_want_to_delete_this));

        dialog.setNeutralButton(getResources().getString(R.string.btn_cancel), null);
        dialog.setNegativeButton(getResources().getString(R.string.hide_app), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // getTitle holds the package_name column, because of the field mapping used by the
                // loader.
                String packageName = adapter.getNotification(position).getTitle();

                // The two calls are independent: the insert needs the app to be installed, while
                // the delete runs even for an uninstalled package.
                addDoNotTrackApp(packageName);
                deleteNotificationsFor(packageName);

                // A full reload follows because the app's rows may sit under many days, which a
                // single adapter removal could not cover.
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                dialog.dismiss();

            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeNotification(position);
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Deletes one row from the database and the list, then drops a header left with no rows under
     * it. Position is at least 1 here, since only counter 0 rows reach this and every date
     * starts with a header.
     */
    private void removeNotification(int position) {

        // getPackageName holds the row's _id, so this deletes exactly the pressed row.
        store.deleteNotification(context, adapter.getNotification(position).getPackageName());
        adapter.removeItem(position);

        // Example: [header A, row 1, header B, row 2] with position 1 removed becomes [header A,
        // header B, row 2]; both positions 0 and 1 hold headers, so header A is dropped. A
        // following expand row keeps the header.
        if (adapter.getCount() > position) {
            if (adapter.getNotification(position - 1).getAppOpenCounter() == 1 && adapter.getNotification(position).getAppOpenCounter() == 1) {
                adapter.removeItem(position - 1);
            }
        } else if (adapter.getCount() == position) {
            if (adapter.getNotification(position - 1).getAppOpenCounter() == 1) {
                adapter.removeItem(position - 1);
            }
        }

        adapter.notifyDataSetChanged();

    }


    /**
     * Deletes every stored row for the package. The delete runs before getApplicationInfo, which
     * throws for a package no longer installed.
     */
    private void deleteNotificationsFor(String packageName) {

        try {

            SQLiteDatabase db = database.getInstance().getWritableDatabase();
            // Removes every row for the package on all days; the package name is bound as a
            // selection argument.
            db.delete("notificationInfo", "package_name=?", new String[]{packageName});

            database.close();

             PackageManager packageManager = context.getPackageManager();
             ApplicationInfo applicationInformation = packageManager.getApplicationInfo(packageName, 0);
             final String appName = applicationInformation.loadLabel(packageManager).toString();

            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("app_name", appName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the package name and label of an application into the
     * do-not-track table.
     *
     * @param packageName package name of the application to hide
     */

    public void addDoNotTrackApp(String packageName) {

        try {

            // The label is looked up before the database is opened, so for a package that is not
            // installed the exception skips the insert entirely.
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(packageName, 0);
            final String appName = applicationInformation.loadLabel(packageManager).toString();

            SQLiteDatabase db = database.getInstance().getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("package_name", packageName);
            values.put("app_name", appName);

            // Inserting Row
            db.insert("doNotTrackAppInfo", null, values);

            // Each write here opens and closes the helper on its own, matching the other database
            // calls in this class.
            database.close();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time, container, false);

        // context must be set first, since the database helper, adapter and listeners below all
        // use it.
        context = getActivity();
        database = new DatabaseHelper(context);
        store = new NotificationHelper();

        //View elements
        listView = (ListView) view.findViewById(R.id.list_notification);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        emptyView = (TextView) view.findViewById(R.id.txt_no_notifications);

        notifications = new ArrayList<>();
        adapter = new NotificationListAdapter(context, notifications);
        listView.setAdapter(adapter);

        //Load notifications
        loadTask = new LoadNotificationsTask();
        // Every view creation starts a load, whatever needsReload says.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                //Check if it is an 'Expand history' view item
                if(adapter.getNotification(position).getAppOpenCounter() == 2){

                    // Another date's footer starts again from one batch.
                    if (!adapter.getNotification(position).getAddress().equals(selectedDate)) {
                        historyLimit = MyApplication.limit;
                    }
                    // Example with MyApplication.limit at 20: a first tap on day X gives 40, a
                    // second tap on X gives 60, and a tap on day Y resets to 20 then gives 40, so
                    // X drops back to 20 rows.
                    historyLimit = historyLimit + MyApplication.limit;

                    // getAddress holds the row's short_date, so this is the day whose query uses
                    // historyLimit.
                    selectedDate = adapter.getNotification(position).getAddress();

                    //Load new notifications
                    loadTask = new LoadNotificationsTask();
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }else{

                    // Header rows also reach here, and since a header carries its day's first row,
                    // tapping it opens that row's app.
                    String packageName = adapter.getNotification(position).getTitle();

                    if (!packageName.equalsIgnoreCase("")) {
                        // Returns null for a package with no launchable activity, in which case
                        // the tap does nothing.
                        Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (mIntent != null) {

                            // getInteractionTime holds the status column; a status of 0 is passed
                            // with the row id and package to markNotificationOpened before
                            // launching.
                            if(adapter.getNotification(position).getInteractionTime() == 0){
                                store.markNotificationOpened(context, adapter.getNotification(position).getPackageName(), adapter.getNotification(position).getTitle());
                            }

                            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(mIntent);
                        }
                    }

                }

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Only plain rows can be deleted; returning true for every row consumes the long
                // press, so no item click follows it.
                if (adapter.getNotification(position).getAppOpenCounter() == 0) {
                    showDeleteDialog(position);
                }

                return true;
            }
        });

        refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                //Load new notifications
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the worker thread, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so a view that is gone is not touched.
        if(loadTask != null && !loadTask.isCancelled()){
            loadTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no broadcast reaches a paused fragment.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages that are resumed but hidden neither reload nor listen; setUserVisibleHint calls
        // this again once they are shown.
        if (getUserVisibleHint()) {
            if (needsReload) {

                //Load new notifications
                loadTask = new LoadNotificationsTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

            // Listens only for MyApplication.unreadBroadcastAction; the receiver then tells the
            // two messages apart.
            LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter(MyApplication.unreadBroadcastAction));
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible while already resumed runs the same reload and registration as a real
        // resume.
        if (isVisibleToUser && isResumed()) {
            onResume();
        } else {
            // refreshLayout is null until onCreateView has run, so hiding before then skips the
            // cleanup, which also avoids using the not yet set context.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshReceiver);

                if(loadTask != null && !loadTask.isCancelled()){
                    loadTask.cancel(true);
                }
            }
        }
    }
}
