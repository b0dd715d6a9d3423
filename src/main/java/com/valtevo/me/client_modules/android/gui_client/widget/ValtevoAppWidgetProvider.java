/*
 * The provider that owns every home-screen widget of the app (its widget info names
 * WidgetConfigScreen as the configure activity). Updates start WidgetControlService, which draws
 * all widgets. A deleted widget loses its stored config and its service's awake lock, and the
 * started WidgetControlService stops itself once no widget is left.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class ValtevoAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetControlService.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		IPluginController ppc = PushPluginController.instance();
		for (int widgetID : appWidgetIds) {
			IService service = ppc.getServiceToId(WidgetPersistentData.getServiceIDtoWidgetID(context, widgetID));
			if (service != null) {
				// the same lock value WidgetControlService sets for a widget's service
				ppc.clearAwakeLocks(service, (byte) 16);
			}
			WidgetPersistentData.setWidgetConfig(context, widgetID, null);
		}
		context.startService(new Intent(context, WidgetControlService.class));
	}
}
