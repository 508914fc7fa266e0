/*
 * Lists every launchable installed app with a checkbox and keeps the checked ones as rows of the
 * messagesAppInfo table. LoadAppsTask builds the parallel lists packageNames and enabledStates in
 * the background and gives both to an AppListAdapter. Apps already in the table come first with
 * state 1, and the rest follow with state 0. The Select all item runs toggleAll, which calls
 * updateAppState for every index with no confirmation step. Each call writes the table and then
 * sets that index through the adapter.
 */
package com.vallerio.notificationhub;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.vallerio.notificationhub.adapter.AppListAdapter;
import com.vallerio.notificationhub.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HideNotificationActivity extends AppCompatActivity {
	private ListView listView;
	private AppListAdapter adapter;
	private Context context;
	/**
	 * Parallel to enabledStates: index i of both lists describes the same row of the list view.
	 */
	private List<String> packageNames;
	private List<Integer> enabledStates;
	/**
	 * Direction for toggleAll: true checks every app, false unchecks every one; it is set from
	 * enabledStates before each use.
	 */
	private boolean allSelected=true;
	private DatabaseHelper dbHelper;
	private LoadAppsTask loadAppsTask;
	@Override
	public void onBackPressed() {
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hide_notification);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		context=this;
		dbHelper=new DatabaseHelper(context);
		listView=(ListView)findViewById(R.id.lv_hide_noti_app_list);
		// Kept so onDestroy can cancel the load and close its dialog.
		loadAppsTask=new LoadAppsTask();
		loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_all_select, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.action_all_select:
				// Any unchecked app makes this a check-all pass; when all are already checked it
				// unchecks all. Example: states [1,1,0] check all three rows.
				allSelected=(enabledStates.contains(0));
				toggleAll();
				break;
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}

		return retVal;
	}
		/**
		 * Applies allSelected to every index, then flips it; with no apps nothing is written and
		 * the flag stays as it is.
		 */
		private void toggleAll()
			{
				boolean state=false;
				if(packageNames.size()>0){
				for (int i=0;i<packageNames.size();i++)
					{
						updateAppState(allSelected, packageNames.get(i), i);
					}
				allSelected=allSelected?state:true;
				}
			}

	/**
	 * Writes one app's choice, where index must be packageName's position in packageNames.
	 * Checking inserts a row holding the app label; unchecking deletes every row for the package.
	 * If a checked app is no longer installed, the exception skips the insert and the row keeps
	 * its state.
	 */
	public void updateAppState(boolean isChecked,String packageName, int index) {
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo;
			SQLiteDatabase sqLiteDatabase=dbHelper.getInstance().getWritableDatabase();
			if(isChecked) {
				// The label is looked up only for the row it stores, so an app that is gone can
				// still be unchecked.
				applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				String appname= applicationInfo.loadLabel(packageManager).toString();
				Log.e("CheckBox", "" + isChecked + ", " + packageName+", "+appname);
				ContentValues values = new ContentValues();
				values.put("package_name", packageName);
				values.put("app_name",appname);
				sqLiteDatabase.insert("messagesAppInfo",null,values);

			} else {
				sqLiteDatabase.delete("messagesAppInfo", "package_name=?", new String[]{packageName});
			}
			dbHelper.close();
			if(isChecked) {
				// The adapter was given enabledStates itself, so setChecked updates it for the
				// next Select all.
				adapter.setChecked(index, 1);
			}else{
				adapter.setChecked(index, 0);
			}
			adapter.notifyDataSetChanged();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		// A load still running is cancelled, so onPostExecute never reaches this closed screen,
		// and its dialog closes with the window.
		loadAppsTask.cancel(true);
		loadAppsTask.progressDialog.dismiss();
		super.onDestroy();
	}
	/**
	 * Fills the shared lists: onPreExecute creates them on the main thread, doInBackground fills
	 * them, and onPostExecute binds them to the list view.
	 */
	private class LoadAppsTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog = null;


		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context, null, "Loading application info...");
			packageNames = new ArrayList<>();
			enabledStates=new ArrayList<>();

		}

		protected void onPostExecute(Void result) {

			progressDialog.dismiss();
			adapter = new AppListAdapter(HideNotificationActivity.this,R.layout.installed_app_list_item,packageNames,enabledStates);
			listView.setAdapter(adapter);
			super.onPostExecute(result);
		}

		protected Void doInBackground(Void... params) {
			try {
				SQLiteDatabase sqLiteDatabase=dbHelper.getInstance().getWritableDatabase();
				// GROUP BY package_name yields one row per package even if checking an already
				// checked app inserted it again.
				Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM messagesAppInfo GROUP BY package_name ORDER BY package_name ASC", null);
				Integer package_name = cursor.getColumnIndex("package_name");
				if(cursor.getCount()>0)
					if (cursor.moveToFirst()) {
						do {
							packageNames.add(cursor.getString(package_name));
							enabledStates.add(1);
						} while (cursor.moveToNext());
					}
				cursor.close();
				dbHelper.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Map<String, String> appList = new HashMap<>();
			// get a list of installed apps.
			PackageManager packageManager = getPackageManager();
			List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo applicationInfo : packages) {
				try {
					// Only launchable apps are listed, and those read from the table are skipped
					// so each appears once.
					if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
						String appname = applicationInfo.loadLabel(packageManager).toString();
						String packageName = applicationInfo.packageName;
						if (!packageNames.contains(packageName)) {
							// Keyed by label, then package, so the TreeMap sorts these by name and
							// keeps apps that share a label. They follow the stored packages, which
							// are ordered by package name.
							appList.put(appname + "\0" + packageName, packageName);
							// Appended in scan order, which still matches the sorted names because
							// every value added here is 0.
							enabledStates.add(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			Map<String, String> sortedMap = new TreeMap<>(appList);
			// TreeMap values follow key order, so the unchecked apps land after the checked ones
			// sorted by label.
			packageNames.addAll(sortedMap.values());
			return null;
		}
	}
}
