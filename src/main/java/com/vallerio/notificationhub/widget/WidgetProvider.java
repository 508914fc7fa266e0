/*
 * Drives a home-screen widget that shows a grid of notifications. onUpdate and refreshWidgets each
 * build a fresh RemoteViews from widget_layout, bind the grid to WidgetService and route clicks
 * back to this provider as broadcasts. onReceive then opens the tapped item's app, rebuilds all
 * widgets, or opens MainActivity. Resizing a widget reruns onUpdate for that one id.
 */
package com.vallerio.notificationhub.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.vallerio.notificationhub.MainActivity;
import com.vallerio.notificationhub.R;
import com.vallerio.notificationhub.util.NotificationHelper;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Action of the broadcast sent when the widget's main layout is tapped; onReceive matches it
     * to open MainActivity.
     */
    public final String callMainActivityAction = "call_main_actvity";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // Set before the loop, so that updateAppWidget below pushes it to every widget.
        if (new NotificationHelper().getNotifications(context).size() == 0) {
            // With no notifications the grid is hidden and the default text is shown. Because
            // views is new on each call, a non-empty list keeps the layout's own visibility.
            views.setViewVisibility(R.id.gridViewWidget, View.GONE);
            views.setViewVisibility(R.id.txt_default_widget, View.VISIBLE);

            views.setInt(R.id.txt_default_widget, "setBackgroundResource", R.color.white);
        }

        for (int i = 0; i < appWidgetIds.length; i++) {

            Intent i1 = new Intent(context, WidgetProvider.class);
            i1.setAction(callMainActivityAction);

            // Request code 0 keeps this PendingIntent apart from the grid template below, which
            // uses 1.
            views.setOnClickPendingIntent(R.id.llayout_main, PendingIntent.getBroadcast(context, 0, i1, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent intent = new Intent(context, WidgetService.class);


            views.setRemoteAdapter(R.id.gridViewWidget, intent);
            views.setEmptyView(R.id.gridViewWidget, R.id.txt_default_widget);

            ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
            // Makes every instance of this provider reload its grid data, not only the ids passed
            // in.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(watchWidget), R.id.gridViewWidget);


            Intent startActivityIntent = new Intent(context, WidgetProvider.class);
            startActivityIntent.setAction("launch_app_action");
            startActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

            // Data is part of intent matching, so it decides which existing PendingIntent
            // FLAG_UPDATE_CURRENT reuses and overwrites.
            startActivityIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Template for item clicks: each grid item's fill-in extras are merged into this
            // broadcast, which onReceive handles as launch_app_action.
            views.setPendingIntentTemplate(R.id.gridViewWidget, PendingIntent.getBroadcast(context, 1, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // A resize or option change rebuilds that single widget through the same path as a normal
        // update.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("launch_app_action")) {
            try {
                // This class never puts EXTRA_ITEM. It arrives with the clicked item's fill-in
                // data and names the package to open.
                String packName = intent.getStringExtra("EXTRA_ITEM");

                Log.e("pack name", packName);

                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packName);

                // getLaunchIntentForPackage returns null for a package with no launcher activity,
                // so that tap does nothing.
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals("UPDATE_SERVICE")) {
            refreshWidgets(context);
        } else if (intent.getAction().equals(callMainActivityAction)) {
            launchMainActivity(context);
        }


        // Runs after the custom actions so that AppWidgetProvider still dispatches standard widget
        // broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
    }


    private void launchMainActivity(final Context context) {
        Intent app = new Intent(context, MainActivity.class);
        // A receiver context has no task of its own, so the new-task flag is needed to start an
        // activity.
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(app);
    }

    // Rebuilds the widget views and asks the grid to reload its data.
    private void refreshWidgets(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        Intent intent2 = new Intent(context, WidgetService.class);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setRemoteAdapter(R.id.gridViewWidget, intent2);

        if (new NotificationHelper().getNotifications(context).size() == 0) {
            views.setViewVisibility(R.id.gridViewWidget, View.GONE);
            views.setViewVisibility(R.id.txt_default_widget, View.VISIBLE);

            views.setInt(R.id.txt_default_widget, "setBackgroundResource", R.color.white);
        }

        views.setEmptyView(R.id.gridViewWidget, R.id.txt_default_widget);

        ComponentName watchWidget = new ComponentName(context, WidgetProvider.class);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(watchWidget), R.id.gridViewWidget);


        Intent startActivityIntent = new Intent(context, WidgetProvider.class);
        startActivityIntent.setAction("launch_app_action");
        startActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, R.id.gridViewWidget);

        startActivityIntent.setData(Uri.parse(intent2.toUri(Intent.URI_INTENT_SCHEME)));
        views.setPendingIntentTemplate(R.id.gridViewWidget, PendingIntent.getBroadcast(context, 1, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Updating by ComponentName applies these views to every instance of this provider at
        // once.
        appWidgetManager.updateAppWidget(watchWidget, views);

    }

}
