/*
 * The content store: the channel tree (id -> Service, in arrival order, bundles holding their
 * children), the favourites para service, the listener registration per channel or for the whole
 * tree, and the TraX thread that delayed content work runs on. Channels come into being when the
 * subscriptions arrive (handleSubscriptions) and are listed once ChannelAnnotator has annotated
 * them with their metadata; their events arrive through handleResults.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IContentStackElement;
import com.valtevo.me.client_modules.shared.IPostAnnotator;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaService;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceFavorites;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceFriendsCheckins;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.content_core.IResultListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Also acts as post-annotator: annotate parses one channel's metadata, then postAnnotateChannel
 * marks the channel annotated and announces it.
 */
public class ValtevoMeContentController implements IContentStackElement, IPostAnnotator {

    /** id of the favourites para service (no server subscription has a negative id) */
    public static final long FAVORITES_SERVICE_ID = -4;

    /**
     * Registered as a channel only when DefaultOptions.ACTIVATE_FRIENDS_CHECKINS_CHANNEL is set.
     */
    public static final long FRIENDS_CHECKINS_SERVICE_ID = -5;

    private final PushPluginController ppc;

    private final IResultListenerMultiplexer globalMultiplexer;

    /**
     * Started on its own Thread in the constructor and stopped by shutDown; nothing here starts it
     * again.
     */
    private final SingleCPUThread traXThread = new SingleCPUThread();

    /** Long id -> Service; all access synchronizes on channelOrder */
    private final Hashtable channels = new Hashtable();

    /** the services in the order they came into being */
    private final Vector channelOrder = new Vector();

    /** deck positions saved for services that may not exist yet */
    private final Hashtable deckPositions = new Hashtable();

    private final ParaServiceFavorites favorites;

    /** null unless DefaultOptions.ACTIVATE_FRIENDS_CHECKINS_CHANNEL */
    private ParaServiceFriendsCheckins friendsCheckins;

    /**
     * Favourites are registered before any subscription arrives, so they sit first in
     * channelOrder. handleSubscriptions skips para services, so they are never removed.
     */
    public ValtevoMeContentController(PushPluginController ppc, IResultListenerMultiplexer globalMultiplexer) {
        this.ppc = ppc;
        this.globalMultiplexer = globalMultiplexer;
        new Thread(traXThread, "TraX").start();
        favorites = new ParaServiceFavorites(FAVORITES_SERVICE_ID, this);
        addChannel(favorites);
        if (DefaultOptions.ACTIVATE_FRIENDS_CHECKINS_CHANNEL) {
            friendsCheckins = new ParaServiceFriendsCheckins(FRIENDS_CHECKINS_SERVICE_ID, this);
            addChannel(friendsCheckins);
        }
    }

    public PushPluginController getPluginController() {
        return ppc;
    }

    public IResultListenerMultiplexer getGlobalMultiplexer() {
        return globalMultiplexer;
    }

    public SingleCPUThread getTraXThread() {
        return traXThread;
    }

    public ParaServiceFavorites getFavorites() {
        return favorites;
    }

    public ParaServiceFriendsCheckins getFriendsCheckins() {
        return friendsCheckins;
    }

    /**
     * Puts the service into both the map and the order under one lock. It also applies any deck
     * position saved earlier, for instance one restored before the subscription arrived; otherwise
     * the service keeps Short.MAX_VALUE.
     */
    private void addChannel(Service s) {
        synchronized (channelOrder) {
            channels.put(Long.valueOf(s.getID()), s);
            channelOrder.addElement(s);
            Short pos = (Short) deckPositions.get(Long.valueOf(s.getID()));
            if (pos != null) s.deckPosition = pos.shortValue();
        }
    }

    /**
     * A null service registers on the global multiplexer, which hears every channel; otherwise
     * only that service's events reach the listener.
     */
    public void addEventListener(IEventListener listener, IService serviceOrNull) {
        if (serviceOrNull == null) {
            globalMultiplexer.addListener(listener);
        } else {
            ((CoreChannel) serviceOrNull).getResultListenerMultiplexer().addListener(listener);
        }
    }

    /**
     * Removes the listener from the global multiplexer and from every service's, so callers need
     * not remember where it was registered.
     */
    public void removeEventListener(IEventListener listener) {
        globalMultiplexer.removeListener(listener);
        Service[] all = getAllServices();
        for (int i = 0; i < all.length; i++) {
            all[i].getResultListenerMultiplexer().removeListener(listener);
        }
    }

    /**
     * Returns the channel even before it is annotated, unlike getService; para services are
     * included.
     */
    public CoreChannel getChannelToId(long subscriptionId) {
        return (CoreChannel) channels.get(Long.valueOf(subscriptionId));
    }

    /**
     * A null id gives null instead of a lookup.
     */
    public CoreChannel getChannelToIDobject(Long subscriptionId) {
        return subscriptionId == null ? null : (CoreChannel) channels.get(subscriptionId);
    }

    /** the service with that id once it is annotated, else null */
    public Service getService(long id) {
        Service s = (Service) channels.get(Long.valueOf(id));
        return s != null && s.annotated ? s : null;
    }

    /**
     * A snapshot copied under the lock, so callers can iterate without holding it while channels
     * are added or removed.
     */
    private Service[] getAllServices() {
        synchronized (channelOrder) {
            Service[] ret = new Service[channelOrder.size()];
            channelOrder.copyInto(ret);
            return ret;
        }
    }

    /** the annotated services outside any bundle, ordered by deck position */
    public IService[] getRootServices() {
        Vector roots = new Vector();
        Service[] all = getAllServices();
        for (int i = 0; i < all.length; i++) {
            if (all[i].annotated && all[i].getBundle() == null) roots.addElement(all[i]);
        }
        // Deck positions are shorts, so their difference always fits an int. Services without a
        // saved position keep Short.MAX_VALUE and sort last, and Collections.sort is stable, so
        // ties stay in arrival order.
        java.util.Collections.sort(roots, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((Service) a).getDeckPosition() - ((Service) b).getDeckPosition();
            }
        });
        IService[] ret = new IService[roots.size()];
        roots.copyInto(ret);
        return ret;
    }

    public IService[] getServicesWithTag(String tag) {
        Vector tagged = new Vector();
        Service[] all = getAllServices();
        for (int i = 0; i < all.length; i++) {
            // Keeps arrival order and leaves out services not yet annotated.
            if (all[i].annotated && all[i].hasTag(tag)) tagged.addElement(all[i]);
        }
        IService[] ret = new IService[tagged.size()];
        tagged.copyInto(ret);
        return ret;
    }

    /**
     * positions must be at least as long as serviceIds. Each pair is remembered even if no such
     * service exists yet, so addChannel can apply it later. Existing services change at once, but
     * nothing is re-sorted or announced here.
     */
    public void setDeckPositions(long[] serviceIds, short[] positions) {
        synchronized (channelOrder) {
            for (int i = 0; i < serviceIds.length; i++) {
                deckPositions.put(Long.valueOf(serviceIds[i]), Short.valueOf(positions[i]));
                Service s = (Service) channels.get(Long.valueOf(serviceIds[i]));
                if (s != null) s.deckPosition = positions[i];
            }
        }
    }

    public void setAwakeLocks(IService service, byte lockFlags, boolean set) {
        Service s = (Service) service;
        // Both operands are widened to int and the result cut back to a byte: with awakeLocks 16,
        // setting 1 gives 17, and clearing 16 from 17 gives 1.
        s.awakeLocks = (byte) (set ? s.awakeLocks | lockFlags : s.awakeLocks & ~lockFlags);
    }

    public int countAwakeLockedServices() {
        int count = 0;
        Service[] all = getAllServices();
        for (int i = 0; i < all.length; i++) {
            // A service counts once, whichever lock bits it holds.
            if (all[i].awakeLocks != 0) count++;
        }
        return count;
    }

    public CoreResult buildNewEmptyCoreResult(short typeTag) {
        // PushEvent is the only result type. The blank event returned here is filled in by
        // deserialize.
        if (typeTag != PushEvent.TYPE_TAG) throw new IllegalArgumentException("unknown result type " + typeTag);
        return new PushEvent(null, 0, null, 0, null);
    }

    public CoreResult[] buildResultArray(int length) {
        // The runtime array type is PushEvent[], which is what lets Service.getEvents cast the
        // copied array to IPushEvent[].
        return new PushEvent[length];
    }

    /**
     * Takes the user's current subscriptions: services that are new, or whose transaction id
     * differs from the one they were annotated with, are returned for annotation; services no
     * longer subscribed are dropped and reported deleted.
     */
    public PersonalService[] handleSubscriptions(PersonalService[] subscriptions) {
        Vector toAnnotate = new Vector();
        Hashtable current = new Hashtable();
        for (int i = 0; i < subscriptions.length; i++) {
            Long id = Long.valueOf(subscriptions[i].getSubscriptionId());
            // Used as a set of the subscription ids that are still live.
            current.put(id, id);
            Service s = (Service) channels.get(id);
            if (s == null) {
                // A new subscription gets an unannotated Service at once, so handleResults can
                // already merge its events, but it is not listed until postAnnotateChannel runs.
                addChannel(new Service(id.longValue(), this));
                toAnnotate.addElement(subscriptions[i]);
            } else if (!s.annotated || s.getLastTransactionID() != subscriptions[i].getTransactionId()) {
                toAnnotate.addElement(subscriptions[i]);
            }
        }
        Service[] all = getAllServices();
        for (int i = 0; i < all.length; i++) {
            // Para services have no subscription, so this check keeps them from ever being dropped
            // here.
            if (!(all[i] instanceof ParaService)
                    && !current.containsKey(Long.valueOf(all[i].getID()))) {
                synchronized (channelOrder) {
                    channels.remove(Long.valueOf(all[i].getID()));
                    channelOrder.removeElement(all[i]);
                }
                // Detaches the service from its bundle's children, so the bundle no longer lists
                // or counts it.
                all[i].setBundle(null);
                // Only services that were announced as new are reported deleted.
                if (all[i].annotated) ppc.fireServiceDeleted(all[i]);
            }
        }
        PersonalService[] ret = new PersonalService[toAnnotate.size()];
        toAnnotate.copyInto(ret);
        return ret;
    }

    /** merges the server's results for one channel; false if the channel is unknown */
    public boolean handleResults(long subscriptionId, PushEvent[] nuOrChanged, String[] removedIds) {
        // The lookup includes services not yet annotated, so their events are kept before the
        // metadata arrives.
        Service s = (Service) channels.get(Long.valueOf(subscriptionId));
        if (s == null) return false;
        s.mergeResults(nuOrChanged, removedIds);
        return true;
    }

    /**
     * Metadata fields (stubs/server/PROTOCOL.md, E2), all but id optional: name, icon, type,
     * channelId (the store channel, kept as feed id), parent (id of the bundle above), tags (an
     * array of strings), url (query URL of a reactive channel).
     */
    public CoreChannel annotate(PersonalService requested, JSONObject json, int indexInRequest, boolean lastChannelOfBulk) {
        Service s = (Service) channels.get(Long.valueOf(requested.getSubscriptionId()));
        // Para services have no server metadata; an unknown id also yields null.
        if (s == null || s instanceof ParaService) return null;
        try {
            // A missing tags key parses as "[]", which gives an empty tag array.
            JSONArray tagArray = new JSONArray(json.optString("tags", "[]"));
            String[] tags = new String[tagArray.length()];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = tagArray.getString(i);
            }
            s.applyMetadata(json.optString("name", null), json.optString("icon", null), json.optString("url", null),
                    json.has("type") ? (byte) json.getInt("type") : 1,
                    json.has("channelId") ? json.getLong("channelId") : s.getID(), tags);
            // A parent id with no known channel yields null, so the service ends up outside any
            // bundle. setBundle also takes it out of a previous bundle.
            s.setBundle(json.has("parent") ? (Service) channels.get(Long.valueOf(json.getLong("parent"))) : null);
        } catch (JSONException e) {
            // Any malformed field logs a warning and returns null, so this channel is not passed
            // on to postAnnotateChannel by this call.
            CoreLog.w("[ValtevoMeContentController] bad metadata for " + requested.getSubscriptionId() + ": " + e.getMessage());
            return null;
        }
        return s;
    }

    public void postAnnotateChannel(CoreChannel annotatedChannel) {
        Service s = (Service) annotatedChannel;
        // The flag is set before firing, so listeners that call getService or getRootServices
        // already see the service. The first annotation fires service-new, later ones
        // service-changed.
        boolean isNew = !s.annotated;
        s.annotated = true;
        if (isNew) {
            ppc.fireServiceNew(s);
        } else {
            ppc.fireServiceChanged(s);
        }
    }

    /** writes the favourites and the deck positions */
    public void save(CoreSerialisor s) throws IOException {
        favorites.serialize(s);
        // The count and the entries are written under one lock, so no position can be added
        // between them. Each entry is a long id followed by a short position.
        synchronized (channelOrder) {
            s.getOut().writeInt(deckPositions.size());
            java.util.Enumeration keys = deckPositions.keys();
            while (keys.hasMoreElements()) {
                Long id = (Long) keys.nextElement();
                s.getOut().writeLong(id.longValue());
                s.getOut().writeShort(((Short) deckPositions.get(id)).shortValue());
            }
        }
    }

    public void restore(CoreSerialisor s) throws IOException {
        // The leading short decides whether favourites follow. The deck-position block after it
        // has the layout save writes: an int count, then id and position pairs.
        if (s.getIn().readShort() == -4) favorites.deserialize(s);
        int n = s.getIn().readInt();
        long[] ids = new long[n];
        short[] positions = new short[n];
        for (int i = 0; i < n; i++) {
            ids[i] = s.getIn().readLong();
            positions[i] = s.getIn().readShort();
        }
        // Applied through setDeckPositions, so services created later still pick up their
        // positions in addChannel.
        setDeckPositions(ids, positions);
    }

    public void shutDown() {
        // Stops the favourites listening on the global multiplexer, then ends the TraX thread.
        globalMultiplexer.removeListener(favorites);
        traXThread.die();
    }
}
