/*
 * The core's hub, one per process (instance()). It holds the live PluginStatus, the content store
 * (ValtevoMeContentController with its channels, events and favourites), the positions, the
 * listener lists the GUI registers on, and the sub-controllers; it runs the server jobs (update
 * check, registration, channel annotation) on its own threads.
 *
 * Life cycle: init(parts) hands over the platform's parts, start() brings the core up (restores
 * the stored flags and favourites, starts the threads, schedules the update check), stop() saves
 * and ends the threads; start() may follow again. Listeners registered before start() or across a
 * stop() stay registered.
 *
 * The push connection (TraXClient) plugs in through setTraXClient, setUserName,
 * handleSubscriptions and handleResults; it receives every accepted position as an
 * IPositionUpdateListener and changes the status through getCurrentStatus() plus statusChanged().
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.WeakRefResultListMultiplexer;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceFavorites;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.me.client_modules.shared.gui.ISynchingListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.register_jobs.ARegisterJob;
import com.valtevo.me.client_modules.shared.register_jobs.AddPreviewKeyJob;
import com.valtevo.me.client_modules.shared.register_jobs.AlienRegisterJob;
import com.valtevo.me.client_modules.shared.register_jobs.LoginRegisterJob;
import com.valtevo.me.client_modules.shared.shop.ShopController;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each listener list is a Vector that is locked only while adding; every fire method first copies
 * its list with toArray() and calls the listeners from last to first. A listener can therefore add
 * or remove listeners while it is being called without disturbing the loop. The listeners run on
 * whichever thread called the fire method.
 */
public class PushPluginController implements IPluginController {

    /**
     * Created on the first call to instance(). The constructor is private, so instance() is the
     * only way to get a controller.
     */
    private static PushPluginController theInstance;

    /**
     * Synchronized so that two threads asking for the first time get the same object. Without the
     * lock, each thread could build its own controller, each with its own content store and
     * status.
     */
    public static synchronized PushPluginController instance() {
        if (theInstance == null) theInstance = new PushPluginController();
        return theInstance;
    }

    /** storage key and type of the flags (first start, alien registration, user name) */
    static final String STORAGE_KEY_FLAGS = "com.valtevo.me.client_modules.shared.ppc";
    /** storage key of the content store (favourites, deck positions) */
    static final String STORAGE_KEY_CONTENT = "com.valtevo.me.client_modules.shared.content";
    /**
     * Used for every read and store in this class, so both storage keys share this one storage
     * type.
     */
    static final byte STORAGE_TYPE = 2;

    /**
     * All four parts stay null until init(); read() and store() then do nothing, so a start()
     * without init() runs with no stored state.
     */
    private IStorageHandler storageHandler;
    private IHttpRequestor httpRequestor;
    private IGeoCoder geoCoder;
    private IPlatformHandler platformHandler;
    private TraXClient traXClient;
    private NonceProvider nonceProvider;

    /**
     * One object for the controller's whole life. Every listener receives this same instance, so
     * what it holds is the live state, not a snapshot.
     */
    private final PluginStatus status = new PluginStatus();
    /**
     * Handed to every content store the controller builds, so event listeners registered through
     * it outlive the rebuild of the store that a stop() and start() cause.
     */
    private final WeakRefResultListMultiplexer globalEventListeners = new WeakRefResultListMultiplexer();
    /**
     * Replaced by start() after a stop(), so getContentController() returns a different object
     * from then on.
     */
    private ValtevoMeContentController contentController;
    private ChannelAnnotator channelAnnotator;
    /**
     * stop() tells this thread to die and puts a fresh, unstarted one in its place for the next
     * start(); a reference fetched before stop() is the thread that was told to die.
     */
    private SingleCPUThread ppcThread = new SingleCPUThread();
    /**
     * Built anew by every start() and ended by stop().
     */
    private SingleCPUThread annotationThread;
    /**
     * Makes repeated start() or stop() calls return at once.
     */
    private boolean running;
    /** set by stop(): the next start() builds a fresh content store from what was saved */
    private boolean stopped;

    private final SocialController socialController = new SocialController(this);
    private final ShopController shopController = new ShopController(this);
    private final LocationStringCache locationStringCache = new LocationStringCache(this);
    private final AnalyticsReporter analyticsReporter = new AnalyticsReporter();
    private IPictureController pictureController;

    private final Vector statusListeners = new Vector();
    private final Vector serviceListeners = new Vector();
    private final Vector synchingListeners = new Vector();
    private final Vector positionListeners = new Vector();
    /** pairs {IEventSortingListener, IService} */
    private final Vector sortingListeners = new Vector();
    /**
     * Called after the list listeners, with the same position.
     */
    private IPositionUpdateListener positionUpdateListener;

    /**
     * loadFlags() keeps a name already set through setUserName() before start() and only takes the
     * stored one when this is null.
     */
    private String userName;
    private String updateUrl;
    private boolean firstStartDone;
    private boolean alienRegistered;
    private boolean alienRegistrationPending;

    /**
     * The manual position while manual positioning is on, otherwise the latest real one;
     * endFirstStart() and getReactiveQueryURL() read this one.
     */
    private Coord latestPosition;
    /**
     * Always the last position given to feedRealPosition(), even during manual positioning, so
     * that switching manual positioning off can fall back to it.
     */
    private Coord latestRealPosition;
    private float latestRealAccuracy;

    private PushPluginController() {
        // Built here so that calls before the first start() already find an (empty) store.
        contentController = new ValtevoMeContentController(this, globalEventListeners);
    }

    // *** life cycle ***

    public void init(IStorageHandler storageHandler, IHttpRequestor httpRequestor, IGeoCoder geoCoder,
            IPlatformHandler platformHandler) {
        this.storageHandler = storageHandler;
        this.httpRequestor = httpRequestor;
        this.geoCoder = geoCoder;
        this.platformHandler = platformHandler;
        // Depends on the requestor just set, so getNonceProvider() is null until init() has run,
        // and the registration jobs need init() first.
        nonceProvider = new NonceProvider(this, httpRequestor);
    }

    public synchronized void start() {
        if (running) return;
        running = true;
        // Records the start time in the static field of InfoCollector on every start, restarts
        // included.
        InfoCollector.CORE_START_TIME = System.currentTimeMillis();
        // After a stop() the old store has been shut down, so a fresh one is built and filled from
        // storage below; on the first start the one from the constructor is used.
        if (stopped) contentController = new ValtevoMeContentController(this, globalEventListeners);
        // The flags come first because the busy state set below depends on firstStartDone.
        loadFlags();
        byte[] content = read(STORAGE_KEY_CONTENT);
        if (content != null) {
            // Catches every Exception, so damaged stored content is logged and start() carries on
            // with whatever the store holds.
            try {
                contentController.restore(new CoreSerialisor(new DataInputStream(new ByteArrayInputStream(content))));
            } catch (Exception e) {
                CoreLog.e("[PushPluginController] restoring the content failed: " + e);
            }
        }
        // Busy 1 marks a first start still under way; saveFirstStart() can turn it into 3 and
        // endFirstStart() into 0. For example, an install with no stored flags starts at 1.
        status.setBusy(firstStartDone ? (byte) 0 : (byte) 1);
        // Cleared by lastAnnotationComplete() once the annotator has fetched the channel metadata.
        status.setWaitingForChannelMetadata(true);
        annotationThread = new SingleCPUThread();
        // The annotation thread gets its own Java thread before the annotator is given it in
        // init() below.
        new Thread(annotationThread, "annotation").start();
        channelAnnotator = new ChannelAnnotator(this);
        // The content store is registered both as the source of channels to annotate and as the
        // post-annotator that receives the results.
        channelAnnotator.addContentController(contentController);
        channelAnnotator.addPostAnnotator(contentController);
        channelAnnotator.init(httpRequestor, annotationThread);
        new Thread(ppcThread, "ppc").start();
        // Queued as the first job on the ppc thread, so it runs before any registration job queued
        // later.
        ppcThread.execute(new UpdateCheckJob(this, httpRequestor));
        socialController.start(httpRequestor);
        // Lets listeners that were registered before start() see the restored busy state.
        statusChanged();
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;
        // Saves while the content store is still whole, before it and the threads are shut down
        // below.
        saveContent();
        channelAnnotator.shutDown();
        annotationThread.die();
        ppcThread.die();
        ppcThread = new SingleCPUThread();
        contentController.shutDown();
        socialController.stop();
        // Tells the next start() to build a new content store instead of reusing the one that was
        // shut down.
        stopped = true;
    }

    /**
     * Turns a missing storage handler or a read error into null, so callers treat a failure as
     * nothing stored.
     */
    private byte[] read(String key) {
        if (storageHandler == null) return null;
        try {
            return storageHandler.read(key, STORAGE_TYPE);
        } catch (IOException e) {
            CoreLog.e("[PushPluginController] reading " + key + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Failures are only logged and never retried; the previously stored bytes, if any, stay in
     * place.
     */
    private void store(String key, ByteArrayOutputStream bytes) {
        if (storageHandler == null) return;
        try {
            storageHandler.store(key, bytes.toByteArray(), STORAGE_TYPE);
        } catch (IOException e) {
            CoreLog.e("[PushPluginController] storing " + key + " failed: " + e.getMessage());
        }
    }

    /**
     * The layout must match saveFlags(): a boolean for first start, a boolean for alien
     * registration, a boolean for "has user", then the name as UTF. On truncated data, the fields
     * read before the failure take their new values and the rest keep their old ones; with only
     * two bytes, firstStartDone and alienRegistered change and userName does not.
     */
    private void loadFlags() {
        byte[] flags = read(STORAGE_KEY_FLAGS);
        if (flags == null) return;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(flags));
            firstStartDone = in.readBoolean();
            alienRegistered = in.readBoolean();
            String storedUser = in.readBoolean() ? in.readUTF() : null;
            if (userName == null) userName = storedUser;
        } catch (IOException e) {
            CoreLog.e("[PushPluginController] bad stored flags: " + e.getMessage());
        }
    }

    /**
     * Example: firstStartDone true, alienRegistered false and user "ab" give three booleans, a
     * two-byte length and two characters, 7 bytes in all. If writing fails, nothing is stored.
     */
    private synchronized void saveFlags() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(firstStartDone);
            out.writeBoolean(alienRegistered);
            out.writeBoolean(userName != null);
            if (userName != null) out.writeUTF(userName);
        } catch (IOException e) {
            return;
        }
        store(STORAGE_KEY_FLAGS, bytes);
    }

    /**
     * Synchronized with start() and stop(). If saving fails, nothing is stored, so the last good
     * content stays in storage.
     */
    private synchronized void saveContent() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            contentController.save(new CoreSerialisor(new DataOutputStream(bytes)));
        } catch (IOException e) {
            CoreLog.e("[PushPluginController] saving the content failed: " + e.getMessage());
            return;
        }
        store(STORAGE_KEY_CONTENT, bytes);
    }

    /** saves the content store once the delayed favourite removals are through */
    private void scheduleContentSave() {
        // Takes the trax thread of the store that exists at call time. Each call queues its own
        // save, so several quick changes lead to several saves. The extra 100 queues the save
        // after a removal scheduled with REMOVE_FAVORITE_DELAY at the same moment.
        contentController.getTraXThread().executeLater(new Runnable() {
            public void run() {
                saveContent();
            }
        }, DefaultOptions.REMOVE_FAVORITE_DELAY + 100);
    }

    // *** parts and sub-controllers ***

    public IStorageHandler getStorageHandler() {
        return storageHandler;
    }

    public IHttpRequestor getHttpRequestor() {
        return httpRequestor;
    }

    public IPlatformHandler getPlatformHandler() {
        return platformHandler;
    }

    public IGeoCoder getGeoCoder() {
        return geoCoder;
    }

    public NonceProvider getNonceProvider() {
        return nonceProvider;
    }

    public SingleCPUThread getPPCThread() {
        // After stop() this is the fresh thread, which start() has not yet started.
        return ppcThread;
    }

    public ChannelAnnotator getChannelAnnotator() {
        // Null until the first start(); after a stop() it is the annotator that was shut down.
        return channelAnnotator;
    }

    public TraXClient getTraXClient() {
        return traXClient;
    }

    public void setTraXClient(TraXClient traXClient) {
        // May be null; requestPushEventCompletion() checks for that.
        this.traXClient = traXClient;
    }

    public ISocialController getSocialController() {
        return socialController;
    }

    public IShopController getShopController() {
        return shopController;
    }

    public IPictureController getPictureController() {
        return pictureController;
    }

    /** the platform's picture loader */
    public void setPictureController(IPictureController pictureController) {
        this.pictureController = pictureController;
    }

    public AnalyticsReporter getAnalyticsReporter() {
        return analyticsReporter;
    }

    public ILocationStringCache getLocationStringCache() {
        return locationStringCache;
    }

    public ValtevoMeContentController getContentController() {
        return contentController;
    }

    /** the trax user name, null until the tracking server has given one */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        // Stored at once together with the two booleans, so the name survives a restart even
        // before stop() saves.
        saveFlags();
    }

    public String getDeviceString() {
        // Null when init() has not given a platform handler.
        return platformHandler == null ? null : platformHandler.getDeviceIdentification();
    }

    public void lowOnMemory() {
        // Only the location string cache is emptied; positions, content and listeners are kept.
        locationStringCache.clear();
    }

    // *** status ***

    public IPluginStatus getCurrentStatus() {
        return status;
    }

    public void addPluginStatusListener(IPluginStatusListener listener) {
        synchronized (statusListeners) {
            // contains() compares with equals(), so a listener equal to one already in the list is
            // not added twice.
            if (!statusListeners.contains(listener)) statusListeners.addElement(listener);
        }
    }

    public void removePluginStatusListener(IPluginStatusListener listener) {
        // removeElement() drops only the first match, which is enough because adding refuses
        // duplicates.
        statusListeners.removeElement(listener);
    }

    /** tells every status listener that the live status has changed */
    public void statusChanged() {
        Object[] l = statusListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            ((IPluginStatusListener) l[i]).receiveStatusUpdate(status);
        }
    }

    public void setUpdateAvailable(int version, String updateUrl) {
        this.updateUrl = updateUrl;
        // The new version goes into the shared status and every status listener is told at once.
        status.setUpdateVersion(version);
        statusChanged();
    }

    /** the first start is over: the first-start dialog may keep showing (busy 3) until it is done */
    public void saveFirstStart() {
        // The flag is set and saved whatever the busy state; only state 1 moves to 3, so a first
        // start that already ended (0) is not reopened.
        firstStartDone = true;
        saveFlags();
        if (status.getBusyState() == 1) {
            status.setBusy((byte) 3);
            statusChanged();
        }
    }

    public void lastAnnotationComplete() {
        // Clears the wait first so that endFirstStart() can see it, and notifies once whether or
        // not the first start ended.
        status.setWaitingForChannelMetadata(false);
        endFirstStart();
        statusChanged();
    }

    /** the first start ends once the channel data are in and a position exists, whichever comes last */
    private synchronized void endFirstStart() {
        // Example: busy 1, metadata in, no position yet, so nothing happens; the first
        // feedRealPosition() calls this again and the state drops to 0. latestPosition may also be
        // a manual position, and busy 3 ends the same way.
        if (status.getBusyState() != 0 && !status.isWaitingForChannelMetadata() && latestPosition != null) {
            status.setBusy((byte) 0);
            firstStartDone = true;
            saveFlags();
        }
    }

    /** 0 awake, 1 GUI in background, 2 screen off */
    public void setAwakeState(byte awakeState) {
        // Example: 1 gives sleep mode without hibernating; 2 gives sleep mode and hibernates only
        // while no service holds an awake lock.
        status.setSleepMode(awakeState > 0);
        status.setHibernating(awakeState >= 2 && status.getActiveStandbyServices() == 0);
        statusChanged();
    }

    // *** registration ***

    private void runRegisterJob(final ARegisterJob job, final IRegistrationListener listener) {
        // Runs on the ppc thread behind the update check; the user name is read when the job runs,
        // not when it is queued, and the listener is called on that thread and may be null.
        ppcThread.execute(new Runnable() {
            public void run() {
                String result = job.execute(nonceProvider, httpRequestor, userName);
                if (listener != null) listener.registrationComplete(result);
            }
        });
    }

    /** logs the user in with e-mail and password; the listener gets null or the error text */
    public void login(String email, String password, IRegistrationListener listener) {
        runRegisterJob(new LoginRegisterJob(email, password), listener);
    }

    /** links this user to the external id, once: later calls do nothing after a success */
    public synchronized void registerAlienAccount(String alienId) {
        // The pending flag stops a second job while the first is still running. A failure clears
        // it without setting alienRegistered, so a later call tries again.
        if (alienRegistered || alienRegistrationPending) return;
        alienRegistrationPending = true;
        runRegisterJob(new AlienRegisterJob(alienId), new IRegistrationListener() {
            public void registrationComplete(String error) {
                // Takes the same lock as registerAlienAccount(), so the two flags change together;
                // saveFlags() takes that lock again, which Java allows for the holding thread.
                synchronized (PushPluginController.this) {
                    alienRegistrationPending = false;
                    if (error == null) {
                        alienRegistered = true;
                        saveFlags();
                    }
                }
            }
        });
    }

    public void addPreviewCode(String name, String code, IRegistrationListener listener) {
        AddPreviewKeyJob job = new AddPreviewKeyJob(name, code, listener);
        // The job is built with the caller's listener and gives back the listener that
        // runRegisterJob() reports to.
        runRegisterJob(job, job.getListener());
    }

    // *** subscriptions and results (from the push connection) ***

    /** the user's current subscriptions; new and changed ones get annotated with their metadata */
    public void handleSubscriptions(PersonalService[] subscriptions) {
        // The content store decides which subscriptions are new or changed and returns those for
        // annotation.
        PersonalService[] toAnnotate = contentController.handleSubscriptions(subscriptions);
        // Raises the wait and notifies only when the flag is not already set, so a burst of
        // subscription updates sends one status change.
        if (toAnnotate.length > 0 && !status.isWaitingForChannelMetadata()) {
            status.setWaitingForChannelMetadata(true);
            statusChanged();
        }
        // Called even with an empty array.
        channelAnnotator.addChannelsToAnnotate(toAnnotate, null);
    }

    /** new or changed events of a channel, and the ids of its removed ones; false if the channel is unknown */
    public boolean handleResults(long subscriptionId, PushEvent[] nuOrChanged, String[] removedIds) {
        return contentController.handleResults(subscriptionId, nuOrChanged, removedIds);
    }

    // *** services ***

    public IService getServiceToId(long id) {
        return contentController.getService(id);
    }

    public IService[] getServicesCopy() {
        // Returns the root services only; children are reached through getChildServices().
        return contentController.getRootServices();
    }

    public IService[] getServicesWithTag(String tag) {
        return contentController.getServicesWithTag(tag);
    }

    public void setServicesSorting(IService bundleParentOrNull, long[] serviceIds, short[] positions) {
        // The positions take effect at once, but are written to storage only by the delayed save.
        contentController.setDeckPositions(serviceIds, positions);
        scheduleContentSave();
    }

    /**
     * Recurses through children and grandchildren; every service passed in must be a Service, or
     * the cast fails.
     */
    public void setServiceRead(IService service) {
        ((Service) service).setRead();
        IService[] children = service.getChildServices();
        for (int i = 0; children != null && i < children.length; i++) {
            setServiceRead(children[i]);
        }
    }

    /** the query URL of a reactive channel, with the latest position when there is one */
    public String getReactiveQueryURL(IService service) {
        StringBuffer url = new StringBuffer(String.valueOf(((Service) service).getQueryUrl()));
        // Read once into a local so that lat and lon come from the same Coord even if a new
        // position arrives meanwhile; this may be a manual position.
        Coord pos = latestPosition;
        if (pos != null) {
            // A "?" is added only when the URL has none, so a URL that already has parameters gets
            // the new ones added to them.
            if (url.indexOf("?") < 0) url.append('?');
            Utilities.appendParameter(url, "lat", Utilities.getDelocalizedNumberString(pos.getLat()));
            Utilities.appendParameter(url, "lon", Utilities.getDelocalizedNumberString(pos.getLon()));
        }
        return url.toString();
    }

    public void addServiceListener(IServiceListener listener) {
        synchronized (serviceListeners) {
            if (!serviceListeners.contains(listener)) serviceListeners.addElement(listener);
        }
    }

    public void removeServiceListener(IServiceListener listener) {
        serviceListeners.removeElement(listener);
    }

    public void fireServiceNew(IService service) {
        Object[] l = serviceListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            ((IServiceListener) l[i]).handleNewService(service);
        }
    }

    public void fireServiceChanged(IService service) {
        Object[] l = serviceListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            ((IServiceListener) l[i]).handleServiceChanged(service);
        }
    }

    public void fireServiceDeleted(IService service) {
        Object[] l = serviceListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            ((IServiceListener) l[i]).handleServiceDeleted(service);
        }
    }

    public void addSynchingListener(ISynchingListener listener) {
        synchronized (synchingListeners) {
            if (!synchingListeners.contains(listener)) synchingListeners.addElement(listener);
        }
    }

    public void removeSynchingListener(ISynchingListener listener) {
        synchingListeners.removeElement(listener);
    }

    public void fireSynchingChanged(IService service, byte nuSynchState) {
        Object[] l = synchingListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            ((ISynchingListener) l[i]).handleServiceSynchingChanged(service, nuSynchState);
        }
    }

    /** lock flags (16 = a widget shows the service) keep a service running in sleep mode */
    public void setAwakeLocks(IService service, byte lockFlags) {
        contentController.setAwakeLocks(service, lockFlags, true);
        updateStandbyServices();
    }

    public void clearAwakeLocks(IService service, byte lockFlags) {
        contentController.setAwakeLocks(service, lockFlags, false);
        updateStandbyServices();
    }

    private void updateStandbyServices() {
        // Status listeners are told only when the count actually changes.
        int count = contentController.countAwakeLockedServices();
        if (count != status.getActiveStandbyServices()) {
            status.setActiveStandbyServices(count);
            statusChanged();
        }
    }

    // *** events ***

    public void addEventListener(IEventListener listener, IService serviceOrNull) {
        contentController.addEventListener(listener, serviceOrNull);
    }

    public void removeEventListener(IEventListener listener) {
        contentController.removeEventListener(listener);
    }

    public void addEventSortingListener(IEventSortingListener listener, IService service) {
        synchronized (sortingListeners) {
            // No duplicate check, so registering twice for the same service gives two calls per
            // resorting.
            sortingListeners.addElement(new Object[] {listener, service});
        }
    }

    public void removeEventSortingListener(IEventSortingListener listener) {
        synchronized (sortingListeners) {
            // Walks backwards so that removeElementAt() does not shift an unchecked pair into an
            // index already passed.
            for (int i = sortingListeners.size() - 1; i >= 0; i--) {
                if (((Object[]) sortingListeners.elementAt(i))[0] == listener) sortingListeners.removeElementAt(i);
            }
        }
    }

    public void fireResorting(IService service) {
        Object[] l = sortingListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            Object[] pair = (Object[]) l[i];
            // The service is compared by identity, so only listeners registered with that very
            // object are called.
            if (pair[1] == service) ((IEventSortingListener) pair[0]).handleResorting(service);
        }
    }

    /** 0 for events of unknown or inactive services and for read or favourite ones, 2 (vibrate) in sleep mode, else 3 */
    public byte getMaximumAlertAllowance(IPushEvent event) {
        IService service = contentController.getService(event.getSubscriptionId());
        if (service == null || event.getRead() || event.isFavorite()) return 0;
        byte state = service.getServiceState();
        // Example: a service in state 2 gets 0, state 1 or 4 passes on; state 4 in sleep mode then
        // gets 2.
        if (state != 1 && state < 3) return 0;
        return status.isInSleepMode() ? (byte) 2 : (byte) 3;
    }

    /** "<channel>: <headline>", naming the child channel of a bundle where there is one */
    public String getNotificationString(IPushEvent event, IService inChildService) {
        // Example: channel "News" and headline "Storm" give "News: Storm"; a service that cannot
        // be found gives the headline alone.
        IService service = inChildService != null ? inChildService : contentController.getService(event.getSubscriptionId());
        return service == null ? event.getHeadline() : service.getName() + ": " + event.getHeadline();
    }

    /** asks the server for the full event now, and the wall server for its social info (check-ins, attendance, comments) */
    public void requestPushEventCompletion(IPushEvent event) {
        // The exchange is asked for only while a push connection is set; the social info is
        // fetched in every case.
        if (traXClient != null) traXClient.exchangeNow();
        socialController.fetchSocialInfo(event);
    }

    public void setEventAsFavorite(IPushEvent event, boolean favorite) {
        ParaServiceFavorites favorites = contentController.getFavorites();
        // Three cases: add; remove an event the favourites hold; or only clear the flag of an
        // event they do not hold. Every case schedules a save.
        if (favorite) {
            favorites.addFavorite((PushEvent) event);
        } else if (favorites.getEvent(event.getID()) != null) {
            favorites.removeFavorite((PushEvent) event);
        } else {
            ((PushEvent) event).setIsFavorite(false);
        }
        scheduleContentSave();
    }

    // *** positions ***

    public void feedRealPosition(double lat, double lon, float altitude, int accuracyMetres) {
        // Built outside the lock so the lock is held only for the field updates.
        Coord pos = new Coord(lat, lon, altitude);
        boolean manual;
        // Same lock as setManualPosition(), so the manual flag and latestPosition are read and set
        // as one step.
        synchronized (this) {
            latestRealPosition = pos;
            latestRealAccuracy = accuracyMetres;
            manual = status.isManuallyPositioning();
            if (!manual) latestPosition = pos;
        }
        // Only the first real position after none changes the status and may end the first start;
        // later positions do not notify status listeners.
        if (!status.getPositionAvailable()) {
            status.setPositionAvailable(true);
            status.setError((byte) 1, null);
            endFirstStart();
            statusChanged();
        }
        // Listeners hear nothing of real positions during manual positioning.
        if (!manual) firePositionUpdate(pos);
    }

    /** a position the user picked (manual positioning), or null to go back to the real one */
    public void setManualPosition(Coord manualPosition) {
        Coord now;
        synchronized (this) {
            status.setManuallyPositioning(manualPosition != null);
            // Null falls back to the last real position, which is itself null if none has been fed
            // yet.
            latestPosition = manualPosition != null ? new Coord(manualPosition) : latestRealPosition;
            now = latestPosition;
        }
        statusChanged();
        // Nothing is fired when neither a manual nor a real position exists.
        if (now != null) firePositionUpdate(now);
    }

    private void firePositionUpdate(Coord pos) {
        Object[] l = positionListeners.toArray();
        for (int i = l.length - 1; i >= 0; i--) {
            ((IPositionUpdateListener) l[i]).handlePositionUpdate(pos);
        }
        // Read once into a local so that a concurrent setPositionUpdateListener(null) cannot leave
        // a null to call.
        IPositionUpdateListener single = positionUpdateListener;
        if (single != null) single.handlePositionUpdate(pos);
    }

    public Coord getLatestPosition() {
        return latestPosition;
    }

    public Coord getLatestRealPosition() {
        return latestRealPosition;
    }

    /** metres; 0 for a manual position */
    public float getLatestPositionAccuracy() {
        // Example: a real fix with 35 metres gives 35, and the same fix under manual positioning
        // gives 0.
        return status.isManuallyPositioning() ? 0 : latestRealAccuracy;
    }

    /** e.g. "±20 m" (metric) or "±22 yd" */
    public String getCurrentPositionAccuracyString() {
        float accuracy = getLatestPositionAccuracy();
        if (DefaultOptions.USE_METRIC_SYSTEM) {
            return "\u00b1" + Math.round(accuracy) + " " + StringProvider.instance().getString((short) 7);
        }
        // Metres are divided by 0.9144 to get yards; for example, 100 m gives 109.36, which rounds
        // to 109.
        return "\u00b1" + Math.round(accuracy / 0.9144f) + " " + StringProvider.instance().getString((short) 10);
    }

    public void addPositionUpdateListener(IPositionUpdateListener listener) {
        synchronized (positionListeners) {
            // Refuses a listener already in the list, so each one hears a position once from the
            // list.
            if (!positionListeners.contains(listener)) positionListeners.addElement(listener);
        }
    }

    public void removePositionUpdateListener(IPositionUpdateListener listener) {
        positionListeners.removeElement(listener);
    }

    /** a single slot beside the list; null empties it */
    public void setPositionUpdateListener(IPositionUpdateListener listenerOrNull) {
        // Not guarded by a lock; firePositionUpdate() reads it once per position.
        positionUpdateListener = listenerOrNull;
    }
}
