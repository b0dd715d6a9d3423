/*
 * Shows the next event on one widget (the "widgetID" extra): advances the widget's event index,
 * records the touch, which keeps WidgetRollator from advancing it for 30 s, and redraws it
 * through the running WidgetControlService, or starts that service.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WidgetNextService extends Service {

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		int widgetID = intent == null ? -1 : intent.getIntExtra("widgetID", -1);
		WidgetConfig config = WidgetPersistentData.getWidgetConfig(this, widgetID);
		if (config != null) {
			config.setCurrentEventIndex(Math.max(config.getCurrentEventIndex(), 0) + 1);
			config.setLastInteractionTime(System.currentTimeMillis());
			WidgetPersistentData.setWidgetConfig(this, widgetID, config);
		}
		WidgetControlService activeInstance = WidgetControlService.getActiveInstance();
		if (activeInstance != null) {
			activeInstance.updateWidget(widgetID);
		} else {
			startService(new Intent(this, WidgetControlService.class));
		}
		stopSelf(startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
