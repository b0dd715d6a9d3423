/*
 * Routes widget broadcasts to services. The next-action intent starts WidgetNextService with the
 * widget ID taken from the port of the intent's data URI, while every other action, the alarm
 * action included, starts WidgetControlService.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasted intents from the Widgets.
 * 
 */
public class WidgetReceiver extends BroadcastReceiver
{
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("com.valtevo.me.client_modules.android.widget.NEXT_ACTION"))
        {
            // The widget ID travels as the port of the data URI, so a URI with port 42 targets
            // widget 42.
            int widgetID = intent.getData().getPort();
            Intent startServiceIntent = new Intent(context, WidgetNextService.class);
            startServiceIntent.putExtra("widgetID", widgetID);
            context.startService(startServiceIntent);
        } else
        {
            if (intent.getAction().equals("com.valtevo.me.client_modules.android.widget.ALARM_ACTION"))
            {
            }
            Intent startServiceIntent = new Intent(context, WidgetControlService.class);
            context.startService(startServiceIntent);
        }
    }

}
