/*
 * The client's social side: the Facebook login and its state (0 not logged in, 1 not checked yet,
 * 2 logged in), the contacts, and each event's social info, kept up to date through the wall
 * server. start loads the stored login, queues the app ID fetch and, with a stored token, the
 * token check (FacebookConnectionTestJob). Once logged in it loads the contacts, the user's own
 * latest check-in and the friends' check-ins channel. Check-in, attend and comment replies update
 * the event's SocialInfo and fire the event change codes 1, 2 and 3 (a loaded info fires 0);
 * login changes and the user's own check-ins reach the ISocialStateListeners, refused requests
 * the ISocialErrorNotifier.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceFriendsCheckins;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialErrorNotifier;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStateListener;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The login is held in three places: login has the token and the user, status has the state number
 * and the app ID, and the worker has the pending jobs. The login methods change the first two and
 * then call notifyFacebookState, which decides whether the waiting jobs run.
 */
public class SocialController implements ISocialController {

    /**
     * The key and STORAGE_TYPE are passed together to both read and store, so the stored login is
     * only found again if neither changes.
     */
    static final String STORAGE_KEY_LOGIN = "com.valtevo.me.client_modules.shared.social.login";
    static final byte STORAGE_TYPE = 2;

    private final PushPluginController ppc;
    private final SocialStatus status = new SocialStatus();
    private final Login login = new Login();
    /**
     * Contacts are keyed by id, and rememberContact replaces an entry with the same id, so the
     * last wall object that names a user wins. Nothing here ever removes an entry.
     */
    private final Hashtable contacts = new Hashtable();
    private final Vector listeners = new Vector();
    /**
     * The notifier may be null. socialErrorOccurred copies it into a local before testing it, so a
     * concurrent setSocialNotifier(null) cannot slip in between the test and the call.
     */
    private ISocialErrorNotifier notifier;
    /**
     * A single instance is reused. appIdNeeded queues it only while its isScheduled reports false,
     * so repeated requests from waiting jobs do not stack copies.
     */
    private final AppIdFetchJob appIdFetchJob = new AppIdFetchJob(this);
    /**
     * worker is null before start and after stop, and queue silently drops jobs while it is null.
     */
    private SocialWorker worker;

    public SocialController(PushPluginController ppc) {
        this.ppc = ppc;
    }

    // *** life cycle ***

    public synchronized void start(IHttpRequestor httpRequestor) {
        // A second start without a stop keeps the first worker and its thread.
        if (worker != null) return;
        worker = new SocialWorker(this, httpRequestor);
        byte[] stored = null;
        IStorageHandler storage = ppc.getStorageHandler();
        // The login is cleared before the read, so an absent or failing read leaves an empty login
        // and therefore state 0.
        login.clear();
        try {
            if (storage != null) stored = storage.read(STORAGE_KEY_LOGIN, STORAGE_TYPE);
            if (stored != null) login.read(stored);
        } catch (IOException e) {
            CoreLog.e("[SocialController] reading the login failed: " + e);
        }
        // The app ID fetch is queued whatever the login state is.
        appIdNeeded();
        // A stored token gives state 1. Calling notifyFacebookState(1) skips the release, so jobs
        // that need the login keep waiting until the token check sets state 2 or 0.
        if (login.getAccessToken() != null) {
            notifyFacebookState((byte) 1);
            worker.addJob(new FacebookConnectionTestJob(this), true);
        } else {
            notifyFacebookState((byte) 0);
        }
    }

    public synchronized void stop() {
        if (worker != null) worker.stop();
        worker = null;
        // The stopped worker's thread no longer runs or drops jobs, so the app ID job is undone
        // here so that a later start can schedule it again.
        appIdFetchJob.undoPreExecution();
    }

    private void saveLogin() {
        IStorageHandler storage = ppc.getStorageHandler();
        // Without a storage handler the login lives only in memory.
        if (storage == null) return;
        try {
            storage.store(STORAGE_KEY_LOGIN, login.write(), STORAGE_TYPE);
        } catch (IOException e) {
            CoreLog.e("[SocialController] storing the login failed: " + e);
        }
    }

    /**
     * Synchronized with start and stop, so the worker cannot be swapped out while a job is being
     * added.
     */
    private synchronized void queue(SocialJob job) {
        if (worker != null) worker.addJob(job, true);
    }

    // *** Facebook login ***

    public ISocialStatus getStatus() {
        return status;
    }

    /** a new access token, e.g. from the login dialog: it is stored and checked */
    public void fbLogin(String accessToken) {
        // Clearing first stops a previous account's id, name and picture from staying paired with
        // the new token.
        login.clear();
        login.setAccessToken(accessToken);
        saveLogin();
        // State 1 holds back the wall calls that do not act as the user (readyForProcessing) until
        // the check ends.
        notifyFacebookState((byte) 1);
        queue(new FacebookConnectionTestJob(this));
    }

    public void fbLogout() {
        // Logout reuses the error path; the job argument is not read there, so null is fine.
        fbAuthenticationErrorOccurred(null);
    }

    /** the token is not (or no longer) valid: forget it and the user's data (contacts stay: comments name them) */
    public void fbAuthenticationErrorOccurred(SocialJob job) {
        login.clear();
        saveLogin();
        // The user's latest check-in is replaced by an empty CheckinAttendInfo.
        status.setLatestCheckinAttendInfo(new CheckinAttendInfo());
        notifyFacebookState((byte) 0);
    }

    public void setFBUser(String id, String name, String pictureUrl) {
        login.setUser(id, name, pictureUrl);
        saveLogin();
    }

    public void notifyFacebookState(byte state) {
        status.setFacebookState(state);
        // On state 2 the contacts (43), the user's latest check-in (17) and the friends' check-ins
        // (46) are queued. On state 0 the friends' channel is emptied.
        if (state == 2) {
            queue(new WallJob(this, (byte) 43, null, true));
            queue(new WallJob(this, (byte) 17, null, true));
            queue(new WallJob(this, (byte) 46, null, true));
        } else if (state == 0) {
            setFriendsCheckins(new PushEvent[0]);
        }
        synchronized (this) {
            // Release happens for states 2 and 0 but not for 1. On 2 the waiting jobs run; on 0
            // the worker's process drops each job that needs the connection and calls its
            // undoPreExecution.
            if (worker != null && state != 1) worker.release();
        }
        fireStateChanged();
    }

    public void appIdFetched(String appId) {
        status.setFetchedAppId(appId);
        // The release happens whatever the state; a released job that still needs the login while
        // the state is 1 simply goes back to waiting.
        synchronized (this) {
            if (worker != null) worker.release();
        }
    }

    /** schedules the app ID fetch unless it is scheduled already */
    void appIdNeeded() {
        if (!appIdFetchJob.isScheduled()) queue(appIdFetchJob);
    }

    public void addStatusListener(ISocialStateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.addElement(listener);
        }
    }

    public void removeStatusListener(ISocialStateListener listener) {
        listeners.removeElement(listener);
    }

    private void fireStateChanged() {
        // The listeners are copied into an array first, so a listener that removes itself during
        // the callback does not make the loop skip another listener.
        Object[] l = listeners.toArray();
        for (int i = 0; i < l.length; i++) {
            ((ISocialStateListener) l[i]).socialStateChanged(status);
        }
    }

    public void setSocialNotifier(ISocialErrorNotifier notifier) {
        this.notifier = notifier;
    }

    void socialErrorOccurred(FacebookConnectionException e) {
        if (CoreLog.canLogW()) CoreLog.w("[SocialController] request refused (" + e.getErrorCode() + "): " + e.getMessage());
        ISocialErrorNotifier n = notifier;
        if (n != null) n.notifyError(e.getErrorCode(), e.getMessage());
    }

    // *** contacts ***

    public IContact getLocalFbContact() {
        return login;
    }

    public IContact getContactByID(String id) {
        if (id == null) return null;
        // The user's own id resolves to the Login, which is never put in contacts. While logged
        // out getID is null, so nothing matches here.
        if (id.equals(login.getID())) return login;
        return (IContact) contacts.get(id);
    }

    public IContact getContact(IEventComment comment) {
        return getContactByID(comment.getFromID());
    }

    /** keeps the contact that a wall object names (keys id or userId, name, picture) */
    void rememberContact(JSONObject o) {
        // "userId" wins over "id": {"userId":"7","id":"9","name":"A"} is stored under 7. An object
        // without a name is skipped, so it never overwrites a known contact.
        String id = o.optString("userId", o.optString("id", null));
        String name = o.optString("name", null);
        if (id != null && name != null) contacts.put(id, new Contact(id, name, o.optString("picture", null)));
    }

    public String getMyProfileURL() {
        String id = login.getID();
        // While logged out the result is the bare URL from key 45 with nothing appended.
        return StringProvider.instance().getURL((byte) 45) + (id == null ? "" : id);
    }

    // *** the event's social info ***

    /** loads the event's social info (check-ins, attendance, newest comments) */
    public void fetchSocialInfo(IPushEvent event) {
        // asFacebookUser is false, so this runs without a login, but it waits while a stored token
        // is being checked (state 1).
        queue(new WallJob(this, (byte) 40, event, false));
    }

    public void checkin(IPushEvent event, String message) {
        // The position comes from the fake or the real source depending on the option. With no
        // position, lat and lon are simply not sent.
        Coord position = DefaultOptions.USE_FAKE_POSITION_FOR_CHECKIN ? ppc.getLatestPosition() : ppc.getLatestRealPosition();
        WallJob job = new WallJob(this, (byte) 18, event, true).add("message", message);
        if (position != null) job.add("lat", "" + position.getLat()).add("lon", "" + position.getLon());
        queue(job);
    }

    public void attend(IPushEvent event, byte attendState) {
        queue(new WallJob(this, (byte) 19, event, true).add("type", "" + attendState));
    }

    /** posts a comment on the event; the reply brings all its comments */
    public void comment(IPushEvent event, String message) {
        queue(new WallJob(this, (byte) 42, event, true).add("message", message));
    }

    void wallReplied(WallJob job, JSONObject reply) throws JSONException {
        // info is null for the jobs without an event (17, 43, 46). Cases 40, 18, 19 and 42 need an
        // event whose social info is a SocialInfo.
        SocialInfo info = job.event == null ? null : (SocialInfo) job.event.getSocialInfo();
        switch (job.urlKey) {
        case 40:
            JSONArray infos = reply.getJSONArray("infos");
            // An empty "infos" array changes nothing and fires nothing; otherwise only the first
            // element is used.
            if (infos.length() > 0) {
                info.update(infos.getJSONObject(0), this);
                fireEventChanged(job.event, (byte) 0);
            }
            break;
        case 18:
            info.update(reply.getJSONObject("info"), this);
            // A check-in changes both the event and the user's state: event listeners get code 1,
            // and state listeners are fired because the latest check-in changed.
            status.setLatestCheckinAttendInfo(new CheckinAttendInfo(new SocialActivity(reply.getJSONObject("checkin"))));
            fireEventChanged(job.event, (byte) 1);
            fireStateChanged();
            break;
        case 19:
            info.update(reply.getJSONObject("info"), this);
            fireEventChanged(job.event, (byte) 2);
            fireStateChanged();
            break;
        case 42:
            // When "moreComments" is absent it defaults to false.
            info.setComments(reply.getJSONArray("comments"), reply.optBoolean("moreComments", false), this);
            fireEventChanged(job.event, (byte) 3);
            break;
        case 43:
            // Contacts are merged in, so ones missing from this list stay.
            JSONArray list = reply.getJSONArray("contacts");
            for (int i = 0; i < list.length(); i++) {
                rememberContact(list.getJSONObject(i));
            }
            fireStateChanged();
            break;
        case 46:
            JSONArray checkins = reply.getJSONArray("checkins");
            // Each entry becomes one FriendCheckin, in reply order, and its user is also
            // remembered as a contact.
            PushEvent[] events = new PushEvent[checkins.length()];
            for (int i = 0; i < events.length; i++) {
                rememberContact(checkins.getJSONObject(i));
                events[i] = new FriendCheckin(checkins.getJSONObject(i), ValtevoMeContentController.FRIENDS_CHECKINS_SERVICE_ID);
            }
            setFriendsCheckins(events);
            break;
        case 17:
            // Without "latestCheckin" the previous status stays and no listener is fired.
            if (reply.has("latestCheckin")) {
                status.setLatestCheckinAttendInfo(new CheckinAttendInfo(new SocialActivity(reply.getJSONObject("latestCheckin"))));
                fireStateChanged();
            }
            break;
        }
    }

    private void setFriendsCheckins(PushEvent[] checkins) {
        ParaServiceFriendsCheckins channel = ppc.getContentController().getFriendsCheckins();
        // With no friends' check-ins channel the list is dropped.
        if (channel != null) channel.setCheckins(checkins);
    }

    private void fireEventChanged(IPushEvent event, byte changeType) {
        IService service = ppc.getServiceToId(event.getSubscriptionId());
        // Only a service that is a CoreChannel is notified, and the cast requires the event to be
        // a CoreResult.
        if (service instanceof CoreChannel) ((CoreChannel) service).notifyListeners_changed((CoreResult) event, changeType);
    }
}
