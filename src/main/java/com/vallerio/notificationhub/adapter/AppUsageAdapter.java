/*
 * Adapts a list of package names into rows that hold only an app icon, loading each icon as a
 * bitmap through NotificationHelper each time a row is bound, with the row's ImageView cached in a
 * holder in the row tag.
 */
package com.vallerio.notificationhub.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.util.NotificationHelper;

import java.util.List;

public class AppUsageAdapter extends BaseAdapter {

    private Context context;
    private PackageManager packageManager;
    /**
     * Held by reference with no null check, so getCount and getItem need a non-null list, and
     * changes to it show on the next refresh.
     */
    private List<String> packageNames;
    /**
     * Used only for getAppIcon, which takes the context and a package name and returns the bitmap
     * for the row.
     */
    private NotificationHelper iconLoader = new NotificationHelper();

    public AppUsageAdapter(Context context, List<String> packageNames){
        this.context = context;
        this.packageNames = packageNames;
        this.packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return packageNames.size();
    }

    @Override
    public Object getItem(int i) {
        return packageNames.get(i);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ImageHolder holder;
        // Inflates a row and stores its holder only when no view is recycled; a recycled row
        // reuses the holder from its tag.
        if(row == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.appusage_report_row, null);
            holder = new ImageHolder();
            holder.icon = (ImageView)row.findViewById(R.id.img_widget);
            row.setTag(holder);
        }else {
            holder = (ImageHolder)row.getTag();

        }
        // Recycled rows must show the icon of the current position
        Bitmap bitmap = iconLoader.getAppIcon(context, packageNames.get(position));
        holder.icon.setImageBitmap(bitmap);
        return row;
    }

    private static class ImageHolder{
        ImageView icon;
    }
}
