/*
 * Opens the app's SQLite database using the name and version in MyApplication, and on first
 * creation builds four tables: notification records, package image text, and two
 * package-to-app-name lists. The constructor opens a readable database at once, so creating or
 * opening the file happens at construction. onUpgrade only logs the two versions and leaves the
 * schema unchanged.
 */
package com.vallerio.notificationhub.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.vallerio.notificationhub.MyApplication;

/*
 * database operation
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private Context context;
	/**
	 * Not static, so each DatabaseHelper object builds its own second helper the first time
	 * getInstance is called on it.
	 */
	private DatabaseHelper instance;
	private SQLiteDatabase database;

	public DatabaseHelper(Context context) {
		super(context, MyApplication.databaseName, null, MyApplication.dbVersion);
		// getReadableDatabase calls onCreate here when the database file does not exist yet.
		database = getReadableDatabase();
		this.context = context;
	}

	/*
	* @method return helper bound to the application context,
	* created on first call
	* #synchronized
	*/
	public synchronized DatabaseHelper getInstance(){
		if( instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void close(){
		synchronized (this){
			// Closes the database opened by this object's constructor, and only after getInstance
			// has built a helper.
			if(instance != null){
				database.close();
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// status defaults to 0; long_date is stored as INTEGER while short_date and date are text.
		database.execSQL("create table notificationInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "package_name text, app_name text, title text, description text,noti_key text," +
                "interaction_time INTEGER,interaction_time_median float,app_open_counter INTEGER," +
                "lat_lng text,address text,long_date INTEGER, short_date text,date text,status INTEGER DEFAULT 0);");
		database.execSQL("create table imgInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT, package_name text,img text);");
        database.execSQL("create table messagesAppInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT, package_name text,app_name text);");
        database.execSQL("create table doNotTrackAppInfo( _id INTEGER PRIMARY KEY AUTOINCREMENT, package_name text,app_name text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// A version change leaves the existing tables unchanged.
		Log.e("DataBase", oldVersion + ", " + newVersion);
	}
}
