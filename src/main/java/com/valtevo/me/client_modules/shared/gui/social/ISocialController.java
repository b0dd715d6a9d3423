/*
 * The client's social facade: Facebook state, contacts, check-ins and attendance.
 */
package com.valtevo.me.client_modules.shared.gui.social;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;

public interface ISocialController {

    ISocialStatus getStatus();

    /** Never null. */
    IContact getLocalFbContact();

    /** May be null; also knows the local user. */
    IContact getContactByID(String id);

    /** May be null. */
    IContact getContact(IEventComment comment);

    void addStatusListener(ISocialStateListener listener);

    void removeStatusListener(ISocialStateListener listener);

    void setSocialNotifier(ISocialErrorNotifier notifier);

    void fbLogout();

    String getMyProfileURL();

    void checkin(IPushEvent event, String message);

    /** attendState 1 yes, 2 no, 3 maybe. */
    void attend(IPushEvent event, byte attendState);
}
