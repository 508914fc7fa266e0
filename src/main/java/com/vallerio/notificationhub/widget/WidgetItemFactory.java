/*
 * Supplies the home-screen widget's collection from NotificationHelper.getNotifications. The list
 * is loaded on creation and replaced on every data-set change. Each position becomes one row
 * layout that shows the app's icon bitmap.
 */
package com.vallerio.notificationhub.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.model.NotificationInfo;
import com.vallerio.notificationhub.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the widget's grid one app icon per unread notification. Each item's fill-in intent carries
 * the package as EXTRA_ITEM, which WidgetProvider's launch_app_action reads.
 */
public class WidgetItemFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private NotificationHelper notificationStore = new NotificationHelper();
    /**
     * The list starts empty, so getCount is 0 until the first load.
     */
    private List<NotificationInfo> notifications = new ArrayList<>();

    public WidgetItemFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        notifications = notificationStore.getNotifications(context);
    }

    @Override
    public void onDataSetChanged() {
        // The widget host calls this when the collection's data is marked changed; the whole list
        // is replaced, not merged.
        notifications = notificationStore.getNotifications(context);
    }

    @Override
    public void onDestroy() {
        notifications.clear();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The host asks for positions from 0 to getCount-1 of the last load.
        String packageName = notifications.get(position).getPackageName();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appusage_report_row);
        views.setImageViewBitmap(R.id.img_widget, notificationStore.getAppIcon(context, packageName));
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("EXTRA_ITEM", packageName);
        // Only the extra is set here; the host merges it into the widget's pending-intent
        // template, which decides the action.
        views.setOnClickFillInIntent(R.id.img_widget, fillInIntent);
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, and hasStableIds false tells the host not to rely on them
        // across reloads.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
