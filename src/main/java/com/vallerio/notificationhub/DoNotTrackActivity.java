/*
 * Shows every launchable installed app with a checkbox and keeps the checked ones as rows of the
 * doNotTrackAppInfo table; checking an app also deletes its rows from notificationInfo. On create,
 * LoadAppsTask builds the parallel lists packageNames and enabledStates off the main thread and
 * hands both to an AppListAdapter. Apps already in the table come first with state 1, and the rest
 * follow with state 0. The Select all item runs toggleAll, which passes each index to
 * updateAppState. That method writes the database and then sets the same index in enabledStates
 * and the adapter, so both lists must keep the same order.
 */
package com.vallerio.notificationhub;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

public class DoNotTrackActivity extends AppCompatActivity {
	private ListView listView;
	private AppListAdapter adapter;
	private Context context;
	/**
	 * Parallel to enabledStates: index i of both lists describes the same row of the list view.
	 */
	private List<String> packageNames;
	/**
	 * 1 for an app listed in doNotTrackAppInfo, 0 otherwise; Select all reads it to choose a
	 * direction.
	 */
	private List<Integer> enabledStates;

    /**
     * Direction for the next toggleAll: true marks every app, false clears every one.
     */
    private boolean allSelected=false;
	private DatabaseHelper dbHelper;
	private LoadAppsTask loadAppsTask;
	@Override
	public void onBackPressed() {
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_do_not_track);
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		context=this;
		dbHelper=new DatabaseHelper(context);
		listView=(ListView)findViewById(R.id.lv_do_not_track);
		// The task is kept so onDestroy can cancel it; THREAD_POOL_EXECUTOR runs it without
		// queueing behind other AsyncTasks on the serial default executor.
		loadAppsTask=new LoadAppsTask();
		loadAppsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		Log.e("checkState",""+allSelected);

	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e("onCreateOptions", "");
        getMenuInflater().inflate(R.menu.menu_all_select, menu);

        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.action_all_select:
				// Storing every app deletes each app's saved notifications, so that direction asks
				// for confirmation first. Recomputed on every tap: any 0 means at least one app is
				// not stored.
				allSelected=enabledStates.contains(0);
				if (allSelected) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
					builder.setMessage(getResources().getString(R.string.do_not_track_activity));
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							toggleAll();
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}else{
					// Reached when every app is already marked, so this pass clears them all; the
					// dialog is shown and dismissed on the main thread around the synchronous
					// toggleAll.
					final ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getResources().getString(R.string.please_wait));
					progressDialog.setCancelable(false);
					progressDialog.show();
					toggleAll();
					progressDialog.dismiss();
				}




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
	 * Applies allSelected to every row through updateAppState, then flips it. Example: states
	 * [1,0,1] give allSelected true, all three rows are written as marked, and allSelected ends
	 * false. With an empty list nothing is written and the flag is left as it is.
	 */
	private void toggleAll() {
		boolean state=false;
		if(packageNames.size()>0){
			for (int i=0;i<packageNames.size();i++) {
				updateAppState(allSelected, packageNames.get(i), i);
			}
			allSelected=allSelected?state:true;
		}
	}

	/**
	 * Writes one app's choice and mirrors it into enabledStates and the adapter at index, which
	 * must be packageName's position in packageNames. Checking inserts a row holding the app
	 * label; unchecking deletes every row for the package. If a checked app is no longer
	 * installed, NameNotFoundException skips both the database write and the state change.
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
				ContentValues values = new ContentValues();
				values.put("package_name", packageName);
				values.put("app_name",appname);
				sqLiteDatabase.insert("doNotTrackAppInfo",null,values);
				// Marking an app also removes the notifications already saved for it.
				sqLiteDatabase.delete("notificationInfo","package_name=?",new String[]{packageName});
			} else {
				sqLiteDatabase.delete("doNotTrackAppInfo", "package_name=?", new String[]{packageName});
			}
			dbHelper.close();
			if(isChecked) {
				enabledStates.set(index, 1);
				adapter.setChecked(index, 1);
			}else{
				enabledStates.set(index, 0);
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
	 * Fills packageNames and enabledStates: onPreExecute creates them on the main thread,
	 * doInBackground fills them, and onPostExecute builds the adapter from them.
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
			adapter = new AppListAdapter(DoNotTrackActivity.this,R.layout.installed_app_list_item,packageNames,enabledStates);
			listView.setAdapter(adapter);
			super.onPostExecute(result);
		}

		protected Void doInBackground(Void... params) {
			try {
				SQLiteDatabase sqLiteDatabase=dbHelper.getInstance().getWritableDatabase();
				// GROUP BY package_name gives one row per package even if the table holds repeats,
				// as after marking an app that was already marked.
				Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM doNotTrackAppInfo GROUP BY package_name ORDER BY package_name ASC", null);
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
					// Only apps with a launch intent are listed, and a package already read from
					// the table is skipped so it appears once.
					if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
						String appname = applicationInfo.loadLabel(packageManager).toString();
						String packageName = applicationInfo.packageName;
						if (!packageNames.contains(packageName)) {
							// Keyed by label, then package, so the TreeMap below sorts these by
							// name and keeps apps that share a label. They come after the stored
							// packages, which are ordered by package name.
							appList.put(appname + "\0" + packageName, packageName);
							// Added in scan order rather than sorted order, which still lines up
							// with the sorted names because every value added here is 0.
							enabledStates.add(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


			Map<String, String> sortedMap = new TreeMap<>(appList);
			// TreeMap values come out in key order, so the unmarked apps follow the marked ones
			// sorted by label.
			packageNames.addAll(sortedMap.values());
			return null;
		}
	}
}
