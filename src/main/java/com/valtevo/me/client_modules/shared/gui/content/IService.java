/*
 * The GUI view of one channel (service): its identity, type, states, bundle relations and events.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IService {

    long getID();

    String getName();

    String getIconUrl();

    /** 0 reactive (URL), 3 bundle, 5 and 6 not usable in a widget. */
    byte getServiceType();

    /** 1 or >= 3 = active. */
    byte getServiceState();

    /** 2 = synched. */
    byte getSynchState();

    /** The parent bundle or null. */
    IService getBundle();

    IService[] getChildServices();

    /** Never null. */
    IPushEvent[] getEvents();

    /** Null if absent. */
    IPushEvent getEvent(String eventId);

    int getOverallEventCount();

    void setSortingPriorities(byte[] priorities);
}
