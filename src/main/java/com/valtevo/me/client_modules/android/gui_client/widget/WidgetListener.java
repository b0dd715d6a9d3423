/*
 * Listens to the events of the service one widget shows and asks WidgetControlService to redraw
 * that widget on every change. WidgetControlService keeps the only strong reference and calls
 * cleanUp before dropping it; after that, callbacks are ignored.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class WidgetListener implements IEventListener {

	private volatile WidgetControlService service;
	private final int widgetID;
	/** the ID of the service this listener is registered for; Long.MIN_VALUE while none */
	private long subscriptionId = Long.MIN_VALUE;

	public WidgetListener(WidgetControlService service, int widgetID) {
		this.service = service;
		this.widgetID = widgetID;
	}

	public long getSubscriptionId() {
		return subscriptionId;
	}

	public void setSubscriptionId(long serviceID) {
		subscriptionId = serviceID;
	}

	public void cleanUp() {
		service = null;
	}

	private void redraw() {
		WidgetControlService s = service;
		if (s != null) {
			s.updateWidget(widgetID);
		}
	}

	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		redraw();
	}

	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		redraw();
	}

	public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
		redraw();
	}

	public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		redraw();
	}
}
