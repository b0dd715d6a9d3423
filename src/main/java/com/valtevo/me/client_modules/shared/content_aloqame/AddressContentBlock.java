/*
 * The address of an event (type 6). Without an address from the server, the first reader starts a
 * reverse geocoding of the event's position; when it is found, the event's channel reports the
 * event changed with change type 7 (location).
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.content.IAddressContentBlock;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.trax.shared.shape.Coord;

public class AddressContentBlock extends ContentBlock implements IAddressContentBlock, ILocationStringWaiter {

    /** metres within which a geocoded address counts for the event's position */
    private static final int GEOCODE_RADIUS = 50;

    private final PushEvent event;
    private IAddress address;
    private boolean fetching;

    public AddressContentBlock(PushEvent event, String label, IAddress address) {
        super((byte) 6, label, null);
        this.event = event;
        this.address = address;
    }

    public synchronized IAddress getAddressInfo() {
        if (address == null && !fetching) startFetching();
        return address;
    }

    public synchronized boolean isStillFetching() {
        return fetching;
    }

    private void startFetching() {
        PushPluginController ppc = PushPluginController.instance();
        Coord position = event.getMapPosition();
        if (position == null || ppc.getGeoCoder() == null) return;
        address = ppc.getLocationStringCache().getCachedAddress(position, GEOCODE_RADIUS);
        if (address != null) return;
        fetching = true;
        ppc.getLocationStringCache().getAddress(position, GEOCODE_RADIUS, this);
    }

    public void handleLocationStringFound(Coord coord, IAddress found) {
        synchronized (this) {
            address = found;
            fetching = false;
        }
        CoreChannel channel = PushPluginController.instance().getContentController().getChannelToId(event.getSubscriptionId());
        if (channel != null) channel.notifyListeners_changed(event, (byte) 7);
    }
}
