/*
 * Shows installed apps as rows with a label, an icon and a checkbox, reading the checked state
 * from a list of integers kept in parallel with the package names. Each row's views are found once
 * and cached in a holder stored in the row tag, so recycled rows are rebound without new lookups.
 * A checkbox click passes the new state, package name and position to the hosting activity, which
 * is chosen by its local class name.
 */
package com.vallerio.notificationhub.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallerio.notificationhub.DoNotTrackActivity;
import com.vallerio.notificationhub.HideNotificationActivity;
import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.onboard.OnboardActivity;

import java.util.List;

public class AppListAdapter extends ArrayAdapter {

    private Activity activity;
    /**
     * Same list object given to the ArrayAdapter superclass; a position indexes both this list and
     * checkedStates, so the two lists must have the same length.
     */
    private List <String> packageNames = null;
    /**
     * One entry per package; a value of 1 shows the row checked and any other value shows it
     * unchecked.
     */
    private List <Integer> checkedStates = null;
    private PackageManager packageManager;


    public AppListAdapter(Activity activity, int textViewResourceId, List <String> objects, List <Integer> checkedStates) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        packageNames = objects;
        this.checkedStates = checkedStates;
        packageManager = this.activity.getPackageManager();
    }
    /**
     * Returns null only when no list was given; an index out of range throws from List.get.
     */
    public String getPackageName(int index){
	    return packageNames != null ? packageNames.get(index) : null;
    }
	 /**
	  * Changes only the stored value; the visible checkbox changes when getView next binds that
	  * position.
	  */
	 public void setChecked(int index, int state){
		 checkedStates.set(index, state);
	 }

    @Override
    public int getCount() {
        // Reads the package list rather than the superclass count, so a null list gives zero rows.
        return packageNames != null ? packageNames.size() : 0;
    }
	 
    @Override
    public Object getItem(int i) {
        return getPackageName(i);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }
    /**
     * Caches a row's child views in the row tag so that a recycled row skips findViewById.
     */
    private static class AppRowHolder {
        TextView nameView;
        ImageView icon;
        AppCompatCheckBox checkBox;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AppRowHolder holder ;
        if(row == null){
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.installed_app_list_item, null);
            holder = new AppRowHolder();
            holder.nameView = (TextView)row.findViewById(R.id.app_name);
            holder.checkBox = (AppCompatCheckBox)row.findViewById(R.id.cb_installed_apps);
            holder.icon = (ImageView)row.findViewById(R.id.app_icon);
            row.setTag(holder);
        }else {
            holder = (AppRowHolder)row.getTag();
        }
        ApplicationInfo applicationInfo = null;
        try {
            // An unknown package is logged, and applicationInfo stays null.
            applicationInfo = packageManager.getApplicationInfo(packageNames.get(position), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An unknown package shows its package name and no icon, so a recycled row keeps nothing
        // of the app it showed before.
        if (applicationInfo != null) {
            holder.nameView.setText(applicationInfo.loadLabel(packageManager));
            holder.icon.setImageDrawable(applicationInfo.loadIcon(packageManager));
        } else {
            holder.nameView.setText(packageNames.get(position));
            holder.icon.setImageDrawable(null);
        }
        // Set on every bind because a recycled row still carries the checkbox state of the
        // position it showed before.
        holder.checkBox.setChecked(checkedStates.get(position) == 1);
        // A new listener on each bind captures this position. The checkbox has already toggled
        // when onClick runs, so isChecked gives the new state. The adapter's own checkedStates is
        // not updated here; the activity receives the position instead.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox)view;
                // Any host other than the two named activities is cast to OnboardActivity, so the
                // adapter must be created by one of these three activities or the click throws
                // ClassCastException.
                if(activity.getLocalClassName().equals("HideNotificationActivity")) {
                    ((HideNotificationActivity)activity).updateAppState(
                            checkBox.isChecked(),
                            packageNames.get(position),
                            position);
                }else if(activity.getLocalClassName().equals("DoNotTrackActivity")) {
                    ((DoNotTrackActivity)activity).updateAppState(
                            checkBox.isChecked(),
                            packageNames.get(position),
                            position);
                }else {
                    ((OnboardActivity)activity).setAppSelected(
                            checkBox.isChecked(),
                            packageNames.get(position),
                            position);
                }
            }
        });
        return row;
    }
}
