/*
 * Callbacks for event changes in a service or its child services; inChildService names the channel
 * where the change happened, which may lie below the one listened to.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IEventListener {

    void handleNewEvent(IPushEvent newEvent, IService inChildService);

    void handleEventRemoved(IPushEvent removed, IService inChildService);

    /** changeType: 2 attendees, 3 comments, 4 favourite, 7 location, 0/5 full refresh. */
    void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType);

    void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents);
}
