/*
 * Supplies the widget grid's item views through a WidgetItemFactory built from the application
 * context and request intent.
 */
package com.vallerio.notificationhub.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory (Intent intent)
    {
        return new WidgetItemFactory(getApplicationContext(), intent);
    }

}
