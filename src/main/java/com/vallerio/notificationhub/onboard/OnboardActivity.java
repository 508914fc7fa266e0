/*
 * Lets a new user pick apps during onboarding and stores each pick in the messagesAppInfo table.
 * LoadAppsTask builds two index-aligned lists, packages and check states. First come the packages
 * already in the table, ordered by package name and checked, then every other launchable installed
 * app, ordered by label and unchecked. setAppSelected applies a single check change to both the
 * table and the adapter. The next button marks onboarding done in preferences and opens the main
 * screen.
 */
package com.vallerio.notificationhub.onboard;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.vallerio.notificationhub.MainActivity;
import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.adapter.AppListAdapter;
import com.vallerio.notificationhub.database.DatabaseHelper;
import com.vallerio.notificationhub.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OnboardActivity extends AppCompatActivity {

    private Context context;
    private DatabaseHelper dbHelper;
    private ListView appList;
    private AppListAdapter appListAdapter;
    private FloatingActionButton nextButton;

    /**
     * After loading, this holds every listed package with the stored ones first. checkStates holds
     * 1 or 0 at the same index.
     */
    private List<String> selectedPackages;
    private List<Integer> checkStates;
    private LoadAppsTask loadAppsTask;

    private PreferenceHelper prefs = new PreferenceHelper();

    /**
     * With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task is brought forward rather
     * than stacked again. finish drops onboarding from the back stack.
     */
    private void openMain() {
        Intent iMain = new Intent(OnboardActivity.this, MainActivity.class);
        iMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(iMain);
        finish();
    }

    /**
     * Writes one check change to the database, then mirrors it in the adapter at index. Checking an
     * unknown package throws before any write, so neither the table nor the adapter changes.
     */
    public void setAppSelected(boolean isChecked, String pkgName, int index) {
        try {
            PackageManager packageManager = context.getPackageManager();
            SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
            if (isChecked) {
                // The label is looked up only for the row it stores, so an app that is gone can
                // still be unchecked.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
                String appName = appInfo.loadLabel(packageManager).toString();

                Log.e("CheckBox", isChecked + ", " + pkgName + ", " + appName);
                ContentValues values = new ContentValues();
                values.put("package_name", pkgName);
                values.put("app_name", appName);
                db.insert("messagesAppInfo", null, values);
            } else {
                db.delete("messagesAppInfo", "package_name=?", new String[]{pkgName});
            }
            dbHelper.close();

            if (isChecked) {
                // 1 and 0 are the same check encoding that LoadAppsTask puts in checkStates.
                appListAdapter.setChecked(index, 1);
            } else {
                appListAdapter.setChecked(index, 0);
            }
            appListAdapter.notifyDataSetChanged();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_onboard);

        context = this;
        dbHelper = new DatabaseHelper(context);
        appList = (ListView) findViewById(R.id.lv_hide_noti_app_list);
        nextButton = (FloatingActionButton) findViewById(R.id.fbtn_onboarding_next);

        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.onboarding_header_view, appList, false);
        // The header scrolls with the list and cannot be selected.
        appList.addHeaderView(header, null, false);

        // Load available apps
        loadAppsTask = new LoadAppsTask();
        // Runs on the shared thread pool rather than the serial queue, so it does not wait behind
        // other AsyncTasks.
        loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing false marks onboarding as finished before the main screen opens.
                prefs.putBooleanPref(context, "PREF_ONBOARDING", false);
                openMain();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A load still running is cancelled, so onPostExecute never reaches this closed screen,
        // and its dialog closes with the window.
        loadAppsTask.cancel(true);
        loadAppsTask.progressDialog.dismiss();
        super.onDestroy();
    }

    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in onPreExecute, which runs on the UI thread when the task is started in onCreate.
         */
        private ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, null, "Loading application info...");
            // Both lists are created on the UI thread before doInBackground appends to them.
            selectedPackages = new ArrayList<>();
            checkStates = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Load selected packages
                SQLiteDatabase db = dbHelper.getInstance().getWritableDatabase();
                // GROUP BY package_name collapses duplicate rows, so each stored package is listed
                // once, in package-name order, even if it is no longer installed.
                Cursor cursor = db.rawQuery("SELECT * FROM messagesAppInfo GROUP BY package_name ORDER BY package_name ASC", null);
                Integer indexPk = cursor.getColumnIndex("package_name");
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        selectedPackages.add(cursor.getString(indexPk));
                        checkStates.add(1);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                dbHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Load device installed applications
            Map<String, String> apps = new HashMap<>();
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> packages = packageManager.
                    getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo packageInfo : packages) {
                try {
                    // Only apps with a launch intent are offered. Packages already stored are
                    // skipped, so each appears once, among the checked entries.
                    if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                        String appName = packageInfo.loadLabel(packageManager).toString();
                        String packageName = packageInfo.packageName;
                        if (!selectedPackages.contains(packageName)) {
                            // Keyed by label, then package, so the TreeMap below orders unselected
                            // apps by app name and keeps apps that share a label.
                            apps.put(appName + "\0" + packageName, packageName);
                            // One 0 per map entry. Each key contains its package name and is
                            // unique, so checkStates gains exactly as many entries as newMap later
                            // yields.
                            checkStates.add(0);
                        }
                    }
                } catch (Exception e) {
                    // A package whose label or launch intent cannot be read is logged and left out
                    // of the list.
                    e.printStackTrace();
                }
            }

            // Sort added packages by app name
            Map<String, String> newMap = new TreeMap<>(apps);
            // Unchecked packages are appended after the stored ones, ordered by label with the
            // package name breaking ties. Labels Mail and Chat give Chat then Mail.
            selectedPackages.addAll(newMap.values());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask skips onPostExecute for a cancelled task, so this runs only when loading
            // completed.
            progressDialog.dismiss();
            appListAdapter = new AppListAdapter(OnboardActivity.this,
                    R.layout.installed_app_list_item, selectedPackages, checkStates);
            // Binding here, after both lists are complete, keeps packages and check states aligned
            // by position.
            appList.setAdapter(appListAdapter);
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
