/*
 * Shows the events of one service in a list. repopulate binds the service: from then on the
 * handler listens to the service's events through the plugin controller and rebuilds the list,
 * animated, whenever they change. A click on an event row opens the event's detail screen.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.widgets.AListHandler;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.ArrayList;

/**
 * Feeds an AListHandler with the events of one IService and keeps it current. repopulate swaps the
 * bound service and its registration with PushPluginController, then rebuilds the list; every
 * IEventListener callback ignores the details it receives and rebuilds the whole list from
 * service.getEvents(). A click on an event row starts DetailScreen with the event's subscription
 * id and event id. Paging is switched off, and cleanUp deregisters before the base class cleans
 * up.
 */
public class ResultListHandler extends AListHandler implements IEventListener {

    /**
     * The bound service; while it is null getCurrentData returns an empty list, which shows the
     * empty message.
     */
    protected IService service;

    public ResultListHandler(Context c, DynamicListView listView, IRowFactory rowFactory) {
        super(c, listView, rowFactory);
    }

    /**
     * Shows the given service's events and follows their changes; null empties the list.
     */
    public void repopulate(IService nuService) {
        IPluginController ppc = PushPluginController.instance();
        // The old registration goes before the field changes, so events of the previous service
        // stop rebuilding this list; with null no new one is added.
        ppc.removeEventListener(this);
        service = nuService;
        if (nuService != null) {
            ppc.addEventListener(this, nuService);
        }
        // Rebuilds at once for the new service; the event callbacks pass true instead.
        repopulateView(false);
    }

    @Override
    public void onClicked(IDynamicListRow clickedRow) {
        // Rows that are not IHandledRow, such as any row without data, and a missing listView end
        // the click without effect.
        if (clickedRow instanceof IRowFactory.IHandledRow && listView != null) {
            Object data = ((IRowFactory.IHandledRow) clickedRow).getData();
            if (data instanceof IPushEvent) {
                IPushEvent event = (IPushEvent) data;
                Context c = listView.getHost().getContext();
                Intent intent = new Intent(c, DetailScreen.class);
                // The detail screen reads the event's subscription id as "serviceId" and the event
                // to open first as "startEvent".
                intent.putExtra("serviceId", event.getSubscriptionId());
                intent.putExtra("startEvent", event.getID());
                c.startActivity(intent);
            }
        }
    }

    @Override
    protected ArrayList<Object> getCurrentData() {
        ArrayList<Object> ret = new ArrayList<Object>();
        // The field is read once into a local, so a repopulate on another thread cannot swap the
        // service between the null check and the loop.
        IService current = service;
        if (current != null) {
            IPushEvent[] events = current.getEvents();
            for (int i = 0; i < events.length; i++) {
                ret.add(events[i]);
            }
        }
        return ret;
    }

    @Override
    protected String getEmptyMessage() {
        // Runs inside the AListHandler constructor, before this class's fields are set.
        return ResourceTranslator.getString(ValtevoApplication.getAppContext(), "currently_no_events");
    }

    /**
     * All events come from the service at once, so no paging trigger exists and the two hooks
     * below do nothing.
     */
    @Override
    protected boolean canLoadMoreElements() {
        return false;
    }

    @Override
    protected Object getMoreElementsTriggerTag() {
        return null;
    }

    @Override
    protected void loadMoreElements(Object triggerTag) {
    }

    /**
     * The callbacks do not check inService against the bound service; any change reported to this
     * listener rebuilds the whole list.
     */
    @Override
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
        repopulateView(true);
    }

    @Override
    public void handleEventRemoved(IPushEvent removed, IService inService) {
        repopulateView(true);
    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
        repopulateView(true);
    }

    @Override
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
        // Bulk changes are the only case that uses the two-flag overload with a second true.
        repopulateView(true, true);
    }

    @Override
    public void cleanUp() {
        // Deregistration comes first so the controller has no listener left to call once the base
        // class has cleaned up.
        PushPluginController.instance().removeEventListener(this);
        super.cleanUp();
    }
}
