/*
 * Keeps a local service of the user's favorite push events and keeps each event's favorite flag in
 * step with the copy in the channel it came from. The originalOwners table maps each favorite's
 * event ID to the subscription id of its owner channel. It is filled in buildLocalEvent, read by
 * removeFavorite, the Remover and the subtree-listener callbacks, and saved and restored along
 * with the results. addFavorite processes an event into this service, where acceptNewResult flags
 * it and notifies both channels; removeFavorite clears the flag at once and schedules a Remover to
 * drop the event two seconds later unless it has been favorited again.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.io.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Special service holding the user's favorite push events.
 * It remembers the channel each favorite originally came from, so that changes of the
 * favorite state are mirrored to the event in that channel.
 * 
 * Incoming changed events whose ID is known as a favorite get processed into this service again.
 */
public class ParaServiceFavorites extends ParaService {
    
    /**
     * Subscription id of the owner channel of the favorite removed last.
     */
    private static Long lastRemovedID;
    
    /**
     * Maps the ids of the favorite push-events to the subscription id of their owning channel.
     */
    private Hashtable originalOwners = new Hashtable();
    
    public static final String LOCAL_SERVICE_ICON = "local://aq_service_icon_fav.png";
    
    public ParaServiceFavorites(long ID, ValtevoMeContentController cc) {
	super(ID, cc);
	this.setIconUrl(LOCAL_SERVICE_ICON);
	this.setName(StringProvider.instance().getString((short) 26));
	this.setAutoSuspendInSleepMode(true);
	this.setServiceState((byte) 1);
	this.setTags(new String[]{"favs"});
	// Registering on the content controller is how the subtree-listener callbacks below receive
	// events from other services.
	cc.addEventListener(this, null);
	addDebugListener();
    }
    
    private void addDebugListener() {
	// Logs all changes of this service for debugging:
	this.getResultListenerMultiplexer().addListener(new IEventListener() {
	    public void handleNewEvent(IPushEvent newEvent, IService inService) {
		CoreLog.v("[ParaServiceFavorites] new event: " + newEvent.getHeadline());
		CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
	    }
	    public void handleEventRemoved(IPushEvent removed, IService inService) {
		CoreLog.v("[ParaServiceFavorites] event removed: " + removed.getHeadline());
		CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
	    }
	    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
		CoreLog.v("[ParaServiceFavorites] event changed: " + changedEvent.getHeadline());
		CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
	    }
	    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		CoreLog.v("[ParaServiceFavorites] bulk change, " + removedEvents.length + " removed, " + newEvents.length + " new");
		CoreLog.v("[ParaServiceFavorites] .. now overall events: " + results.size());
	    }
	});
    }
    
    // subtree-listener: 
    public void handleNewEvent(IPushEvent newEvent, IService inService) {
	// Events from this service itself are ignored. An event arriving in another service whose ID
	// is a known favorite is flagged, and that service notifies its listeners with change type 4.
	if (inService != this && originalOwners.containsKey(newEvent.getID())) {
	    ((PushEvent) newEvent).setIsFavorite(true);
	    ((Service) inService).notifyListeners_changed((CoreResult) newEvent, (byte) 4);
	}
    }
    
    // subtree-listener
    public void handleEventRemoved(IPushEvent removed, IService inService) {
	
    }
    
    // subtree-listener
    public void handleEventChanged(IPushEvent changedEvent, IService inService, byte changeType) {
	if (inService != this && originalOwners.containsKey(changedEvent.getID())) {
	    // A changed copy of a favorite in another service is processed into this service again, so
	    // the favorite list follows the change.
	    processIncomingEvent((PushEvent) changedEvent);
	}
    }
    
    // subtree-listener
    public void handleBulkEventChange(IService inService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
	// Only the new events are handled, each one as in handleNewEvent; removed events are ignored,
	// as they are in handleEventRemoved.
	for (int i = newEvents.length - 1; i >= 0; i--) {
	    handleNewEvent(newEvents[i], inService);
	}
    }
    
    /**
     * Marks the event as favorite, notifies its original channel if possible,
     * and processes the event into this service.
     * @param nuFavorite
     */
    public void addFavorite(PushEvent nuFavorite) {
	synchronized (nuFavorite) {
	    if (nuFavorite != null) {
		nuFavorite.setIsFavorite(true);
		// Transfer change to original channel:
		CoreChannel channelToId = contentController.getChannelToId(nuFavorite.getSubscriptionId());
		// favorite is the object that is notified in its channel and processed here; it starts as
		// the given event and may be swapped for the original object below.
		PushEvent favorite = nuFavorite;
		if (channelToId != null) {
		    // A subscription id that leads to a channel tagged favs, a tag this service carries,
		    // means the given object belongs to this service rather than to its source channel.
		    // lastRemovedID then names the owner channel of the favorite removed last, and the
		    // original object is looked up there by event ID.
		    if (lastRemovedID != null && channelToId.hasTag("favs")) {
			// If this event has been unfavorited shortly before, then the object which we add to this favorites
			// service is not the old object from the old channel, actually, but it is an interception!
			// => We must the transfer the favorite-state to the original old object in the old channel, and then
			// call notifyListeners_changed _on that_ object.
			CoreChannel origChannel = contentController.getChannelToId(lastRemovedID);
			if (origChannel != null) {
			    PushEvent origEvent = (PushEvent) origChannel.getResult(nuFavorite.getID());
			    if (origEvent != null) {
				origEvent.setIsFavorite(true);
				favorite = origEvent;
				channelToId = origChannel;
			    }
			}
		    }
		    // This notifies either the event's own channel or the original channel chosen above.
		    // When no channel is found for the subscription id, only the processing below happens.
		    channelToId.notifyListeners_changed(favorite, (byte) 4);
		}
		processIncomingEvent(favorite);
	    }
	}
    }
    
    /**
     * Unfavorites the event here and in its original channel; the event is removed
     * from this service after a delay of 2 seconds.
     * @param unfavorited
     */
    public void removeFavorite(PushEvent unfavorited) {
	synchronized (unfavorited) {
	    unfavorited.setIsFavorite(false);
	    // Without a recorded owner, only this service is updated. Otherwise the owner channel's
	    // copy of the event is also unflagged and notified.
	    if (!originalOwners.containsKey(unfavorited.getID())) {
		if (CoreLog.canLogW()) {
		    CoreLog.w("[ParaServiceFavorites] Original channel info missing! " + unfavorited);
		}
	    } else {
		CoreChannel channelToId = contentController.getChannelToId((Long) originalOwners.get(unfavorited.getID()));
		if (channelToId != null) {
		    CoreResult result = channelToId.getResult(unfavorited.getID());
		    if (result != null) {
			((PushEvent) result).setIsFavorite(false);
			channelToId.notifyListeners_changed(result, (byte) 4);
		    }
		}
	    }
	    // The listed instance gets a removal time 2000 ms ahead, and the Remover scheduled with
	    // the same delay compares against that time.
	    PushEvent event = (PushEvent) getEvent(unfavorited.getID());
	    event.setIsFavorite(false);
	    event.setTimeToRemoveFromFavList(System.currentTimeMillis() + DefaultOptions.REMOVE_FAVORITE_DELAY);
	    notifyListeners_changed(event, (byte) 4);
	    contentController.getTraXThread().executeLater(new Remover(unfavorited), DefaultOptions.REMOVE_FAVORITE_DELAY);
	}
    }
    
    /*
     * Marks the accepted result as favorite and notifies its owner channel and this service.
     */
    protected void acceptNewResult(CoreResult copyOfNuResult) {
	((PushEvent) copyOfNuResult).setIsFavorite(true);
	// The flag is set before super.acceptNewResult, so the stored copy is already marked. Then
	// both the owner channel, looked up by the subscription ID object, and this service notify
	// change type 4.
	super.acceptNewResult(copyOfNuResult);
	CoreChannel owner = contentController.getChannelToIDobject(copyOfNuResult.getSubscriptionIDobject());
	if (owner != null) {
	    owner.notifyListeners_changed(copyOfNuResult, (byte) 4);
	}
	notifyListeners_changed(copyOfNuResult, (byte) 4);
    }
    
    /**
     * Fired 2 seconds after an event has been unfavorited.
     * 
     * Removes the event only if it is still unfavorited and its removal time has
     * been reached; otherwise the fav has been removed and readded in this timespan.
     */
    private class Remover implements Runnable {
	
	/**
	 * run() locks this object, as removeFavorite does, so the check and the removal do not
	 * interleave with a new unfavorite of the same object.
	 */
	private final PushEvent toDelete;
	
	public Remover(PushEvent unfavorited) {
	    toDelete = unfavorited;
	}
	
	public void run() {
	    synchronized (toDelete) {
		// Removal needs the event to be still unfavorited and its removal time to be reached, with
		// 20 ms of slack. For example, unfavorited at t=0 the time is 2000, and a run at t=2000
		// gives 2020 > 2000, so the event is removed; if it was favorited again in between,
		// isFavorite() is true and it is kept.
		if (toDelete.isFavorite() || System.currentTimeMillis() + 20 <= toDelete.getTimeToRemoveFromFavList()) {
		    // the favorite state seems to have been readded!
		    if (CoreLog.canLogV()) {
			CoreLog.v("[ParaServiceFavorites] not removing event, seems re-favorited: " + toDelete);
		    }
		    PushEvent e = (PushEvent) getEvent(toDelete.getID());
		    // If this same object is still listed, the owner channel's copy is flagged as favorite
		    // again and notified. If another instance is listed, only that instance is flagged.
		    if (e == toDelete) {
			CoreChannel channelToId = contentController.getChannelToId((Long) originalOwners.get(toDelete.getID()));
			if (channelToId != null) {
			    CoreResult result = channelToId.getResult(toDelete.getID());
			    if (result != null) {
				((PushEvent) result).setIsFavorite(true);
				channelToId.notifyListeners_changed(result, (byte) 4);
			    }
			}
		    } else {
			// Another instance of the event is listed now => mark that one as favorite:
			e.setIsFavorite(true);
		    }
		} else {
		    // The event has not been re-favorited since its removal from the fav list, remove it for good.
		    removeResultAndNotify(toDelete);
		    // Dropping the mapping stops the subtree-listener callbacks from tracking this ID. The
		    // owner's subscription id is kept in lastRemovedID, which addFavorite uses to find the
		    // original event if it is favorited again.
		    Object longID = originalOwners.remove(toDelete.getID());
		    if (longID != null) {
			lastRemovedID = (Long) longID;
		    }
		}
	    }
	}
    }
    
    /**
     * Writes a short -4, the deck position, the result count and then each event, then the mapping
     * count and then pairs of short-length event ID and owner subscription id. deserialize reads
     * this layout from the deck position on.
     */
    public void serialize(CoreSerialisor s) throws IOException {
	final DataOutputStream outStream = s.getOut();
	outStream.writeShort(-4);
	outStream.writeShort(getDeckPosition());
	// Holding the results lock keeps the written count consistent with the events written after
	// it.
	synchronized (results) {
	    int l = results.size();
	    Util.writeShort(outStream, (short) l);
	    for (int i = 0; i < l; i++) {
		((PushEvent) results.elementAt(i)).serialize(s);
	    }
	    Enumeration keys = originalOwners.keys();
	    Util.writeShort(outStream, (short) originalOwners.size());
	    String nowKey;
	    while (keys.hasMoreElements()) {
		nowKey = (String) keys.nextElement();
		Util.writeShortLenString(outStream, nowKey);
		Util.writeLong(outStream, (Long) originalOwners.get(nowKey));
	    }
	}
    }
    
    public void deserialize(CoreSerialisor s) throws IOException {
	final DataInputStream inStream = s.getIn();
	deckPosition = inStream.readShort();
	int l = Util.readShort(inStream);
	CoreResult nuResult;
	synchronized (results) {
	    results.removeAllElements();
	    for (int i = 0; i < l; i++) {
		// A short read from the stream is handed to buildNewEmptyCoreResult to create an empty
		// result, which then reads its own fields.
		nuResult = contentController.buildNewEmptyCoreResult(Util.readShort(inStream));
		nuResult.deserialize(s);
		((PushEvent) nuResult).setIsFavorite(true);
		results.addElement(nuResult);
	    }
	    short originalOwnerMappings = Util.readShort(inStream);
	    // A count mismatch is only logged, and all the mappings are still read.
	    if (originalOwnerMappings != results.size()) {
		CoreLog.e("[ParaServiceFavorites] Error! Deserialized " + results.size()
			+ " results and " + originalOwnerMappings + " mappings");
	    }
	    // The loop only counts off the mappings; order does not matter, because each pair is put
	    // under its own key.
	    for (int i = originalOwnerMappings - 1; i >= 0; i--) {
		originalOwners.put(Util.readShortLenString(inStream), Util.readLong(inStream));
	    }
        }
        // Listeners get a single bulk change, with an empty removed array and every restored event
        // as new.
        notifyListeners_bulkInSubtree(this, contentController.buildResultArray(0), (PushEvent[])getEvents());
    }
    
    /*
     * Here overridden, because we want to set specialized channel-icon
     * and remember from what channel the push-event came from!
     */
    protected CoreResult buildLocalEvent(ClientUserEvent toProcess) {
	// Besides building the event, this takes the icon of the owner channel found by the source
	// event's subscription id. It also records the event ID against that subscription id, which
	// removeFavorite needs later.
	PushEvent ret = (PushEvent) super.buildLocalEvent(toProcess);
	Service channelToId = (Service) contentController.getChannelToId(((CoreResult) toProcess).getSubscriptionId());
	if (channelToId != null) {
	    ret.setCustomServicePic(channelToId.getIconUrl());
	}
	originalOwners.put(toProcess.getId(), ((PushEvent) toProcess).getSubscriptionId());
	return ret;
    }
    
}
