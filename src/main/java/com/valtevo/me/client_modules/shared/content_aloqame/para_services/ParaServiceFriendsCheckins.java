/*
 * The friends' check-ins channel (tag "friendsCheckin", shown by the friends page): each friend's
 * latest check-in as an event, filled by the SocialController from the wall while the user is
 * logged in to Facebook, and emptied on logout. Its content comes from the wall after every
 * login, so nothing of it is saved.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.Hashtable;

public class ParaServiceFriendsCheckins extends ParaService {

    public ParaServiceFriendsCheckins(long id, ValtevoMeContentController cc) {
        super(id, cc);
        setName(StringProvider.instance().getString((short) 27));
        setServiceState((byte) 1);
        setTags(new String[] {"friendsCheckin"});
    }

    /** replaces the check-ins with the given ones; synch state 2 (loaded) once set */
    public void setCheckins(PushEvent[] checkins) {
        Hashtable nu = new Hashtable();
        for (int i = 0; i < checkins.length; i++) {
            nu.put(checkins[i].getID(), checkins[i]);
        }
        IPushEvent[] old = getEvents();
        int gone = 0;
        String[] removed = new String[old.length];
        for (int i = 0; i < old.length; i++) {
            if (!nu.containsKey(old[i].getID())) removed[gone++] = old[i].getID();
        }
        String[] removedIds = new String[gone];
        System.arraycopy(removed, 0, removedIds, 0, gone);
        mergeResults(checkins, removedIds);
        setSynchState((byte) 2);
    }

    public void serialize(CoreSerialisor s) {
    }

    public void deserialize(CoreSerialisor s) {
    }

    public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
    }

    public void handleEventRemoved(IPushEvent removed, IService inChildService) {
    }

    public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
    }

    public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
    }
}
