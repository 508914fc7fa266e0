/*
 * Checks the home-screen widget. The factory from WidgetService lists the apps that have unread
 * rows, newest first. Broadcasts to WidgetProvider launch the chosen app or the main screen. Once
 * everything is read, an UPDATE_SERVICE broadcast shows the default text, and a data refresh
 * empties the list. item() reads the fill-in intent a collection host would merge. broadcast()
 * sends an action with Chat as the item and returns the activity it started.
 */
package com.vallerio.notificationhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.vallerio.notificationhub.widget.WidgetProvider;
import com.vallerio.notificationhub.widget.WidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /** The package that the item's fill-in intent carries, as the host's grid would see it. */
    private static String item(RemoteViewsService.RemoteViewsFactory factory, int position) {
        RemoteViews views = factory.getViewAt(position);
        // Only with this flag does apply put the fill-in response on the view's tag; without it,
        // getTag would return null.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View view = views.apply(Fixtures.ctx(), new FrameLayout(Fixtures.ctx()));
        RemoteViews.RemoteResponse response = (RemoteViews.RemoteResponse) view.getTag(com.android.internal.R.id.fillInIntent);
        // The first element of the pair is the fill-in intent.
        return response.getLaunchOptions(view).first.getStringExtra("EXTRA_ITEM");
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(Fixtures.ctx(), WidgetProvider.class).setAction(action);
        Fixtures.ctx().sendBroadcast(intent.putExtra("EXTRA_ITEM", "com.example.chat"));
        Fixtures.idle();
        return shadowOf(Fixtures.ctx()).getNextStartedActivity();
    }

    @Test
    public void widgetShowsUnreadAppsAndLaunchesThem() {
        Fixtures.reset();
        Fixtures.installApp("com.example.mail", "Mail", Color.RED);
        Fixtures.installApp("com.example.chat", "Chat", Color.GREEN);
        long now = System.currentTimeMillis();
        Fixtures.save("com.example.mail", "Anna", "Lunch", now - 2000);
        Fixtures.save("com.example.chat", "Ben", "Hi", now - 1000);

        AppWidgetManager manager = AppWidgetManager.getInstance(Fixtures.ctx());
        int id = shadowOf(manager).createWidgets(WidgetProvider.class, R.layout.widget_layout, 1)[0];
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(Fixtures.ctx(), WidgetService.class));
        factory.onCreate();
        // Chat's row is a second old and Mail's two seconds, so Chat is listed first.
        assertEquals(Arrays.asList("com.example.chat", "com.example.mail"), Arrays.asList(item(factory, 0), item(factory, 1)));

        Intent launched = broadcast("launch_app_action");
        assertEquals("com.example.chat", launched.getComponent().getPackageName());
        // The activity is started from a broadcast receiver, so the intent needs a new task.
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(MainActivity.class.getName(), broadcast(new WidgetProvider().callMainActivityAction).getComponent().getClassName());

        // With every row read, UPDATE_SERVICE shows the widget's default text.
        Fixtures.db().execSQL("UPDATE notificationInfo SET status=1");
        broadcast("UPDATE_SERVICE");
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.txt_default_widget).getVisibility());
        // The factory keeps its loaded list until onDataSetChanged reloads it, which here gives no
        // items.
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());
    }
}
