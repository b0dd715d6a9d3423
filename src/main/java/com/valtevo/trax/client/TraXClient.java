/*
 * The client of the tracking ("TraX") server. The fixes of its position providers go to the
 * controller as real positions; every position the controller then reports (real or manual)
 * starts an exchange with the server through CommToServer, and while running one follows every
 * DefaultOptions.CONNECTIVITY_CHECK_PERIODICITY ms. An exchange sends the user name and latest
 * position and gets the user name, the subscriptions and the complete set of current events; the
 * controller gets the subscriptions and, per subscription, the events that are new or carry a
 * higher stamp than last time and the ids of those gone. Exchanges run on the content
 * controller's TraX thread.
 *
 * Status: the busy string moves from "init_pre_position" (no position) to "init_pre_credentials"
 * (no user name yet), "init_pre_dashboard" (waiting for channel metadata) and "init_pre_content";
 * a failed exchange clears "connected" and sets error bit 2 (HTTP error or bad reply) or 4 (no
 * connection) with the text "offline" (string 18), or bit 8 with the server's message.
 */
package com.valtevo.trax.client;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.InfoCollector;
import com.valtevo.me.client_modules.shared.PluginStatus;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.positiontrack.IPositionFixListener;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TraXClient implements IPositionFixListener, IPositionUpdateListener {

    private static final byte CONNECTION_ERRORS = 2 | 4 | 8;

    private final PushPluginController ppc;
    private final CommToServer commToServer;
    private final Vector providers = new Vector();

    private boolean running;
    /** number of the latest requested exchange; queued older ones are dropped */
    private int exchangeRequest;
    /** Long subscription id -> Hashtable (event id -> Long stamp) of the events the controller has */
    private Hashtable knownStamps = new Hashtable();

    public TraXClient(PushPluginController ppc, IHttpRequestor requestor) {
        this.ppc = ppc;
        commToServer = new CommToServer(requestor);
    }

    public void addPositionProvider(GenericPositionProvider provider) {
        provider.setPositionFixListener(this);
        providers.addElement(provider);
    }

    /** connects, starts the providers; the controller must be started */
    public void start() {
        synchronized (this) {
            if (running) return;
            running = true;
            knownStamps = new Hashtable();
        }
        ppc.setTraXClient(this);
        InfoCollector.MIDDLEWARE_SERVER = StringProvider.instance().getURL((byte) 7);
        ppc.addPositionUpdateListener(this);
        for (int i = 0; i < providers.size(); i++) {
            ((GenericPositionProvider) providers.elementAt(i)).startTrying();
        }
        requestExchange(0, -1);
    }

    public void stop() {
        synchronized (this) {
            running = false;
            exchangeRequest++;
        }
        ppc.removePositionUpdateListener(this);
        for (int i = 0; i < providers.size(); i++) {
            ((GenericPositionProvider) providers.elementAt(i)).stopTrying();
        }
    }

    public CommToServer getConnectionControl() {
        return commToServer;
    }

    public void newPositionFix(GenericPositionProvider provider, PositionUpdate update) {
        InfoCollector.positionAccepted(update);
        Coord c = update.getPosition();
        ppc.feedRealPosition(c.getLat(), c.getLon(), 0, Math.max(0, PositionUpdateFieldManager.getConfidenceMeters(update)));
    }

    public void handlePositionUpdate(Coord nuPosition) {
        requestExchange(0, -1);
    }

    /** exchanges with the server now; each exchange brings the complete current events */
    public void exchangeNow() {
        requestExchange(0, -1);
    }

    /** queues an exchange; with onlyAfter >= 0 only if no exchange was requested since that one */
    private void requestExchange(int delay, int onlyAfter) {
        final int request;
        synchronized (this) {
            if (!running || (onlyAfter >= 0 && onlyAfter != exchangeRequest)) return;
            request = ++exchangeRequest;
        }
        ppc.getContentController().getTraXThread().executeLater(new Runnable() {
            public void run() {
                synchronized (TraXClient.this) {
                    if (request != exchangeRequest) return;
                }
                exchange();
                requestExchange(DefaultOptions.CONNECTIVITY_CHECK_PERIODICITY, request);
            }
        }, delay);
    }

    private void exchange() {
        PluginStatus status = (PluginStatus) ppc.getCurrentStatus();
        Coord position = ppc.getLatestPosition();
        status.setSynching(true);
        updateStage(status);
        ppc.statusChanged();
        try {
            JSONObject reply = commToServer.exchange(ppc.getUserName(), position, ppc.getLatestPositionAccuracy());
            if (!reply.getBoolean("resp-succ")) {
                failed(status, (byte) 8, reply.optString("resp-err", StringProvider.instance().getString((short) 18)));
                return;
            }
            String user = reply.getString("traxUsername");
            if (!user.equals(ppc.getUserName())) ppc.setUserName(user);
            status.setConnected(true);
            status.setDataConnectionAvailable(true);
            status.setError(CONNECTION_ERRORS, null);
            InfoCollector.LAST_CONNECTION_TIME = System.currentTimeMillis();
            PersonalService[] subscriptions = readSubscriptions(reply.getJSONArray("subscriptions"));
            ppc.handleSubscriptions(subscriptions);
            updateStage(status);
            handleEvents(subscriptions, reply.getJSONArray("events"));
        } catch (HttpResponseException e) {
            failed(status, (byte) 2, e.getMessage());
        } catch (IOException e) {
            status.setDataConnectionAvailable(false);
            failed(status, (byte) 4, e.getMessage());
        } catch (JSONException e) {
            failed(status, (byte) 2, e.getMessage());
        } finally {
            status.setSynching(false);
            updateStage(status);
            ppc.statusChanged();
        }
    }

    private void failed(PluginStatus status, byte errorBit, String reason) {
        CoreLog.w("[TraXClient] exchange failed: " + reason);
        status.setConnected(false);
        status.setError(CONNECTION_ERRORS, null);
        status.setError(errorBit, errorBit == 8 ? reason : StringProvider.instance().getString((short) 18));
    }

    private void updateStage(PluginStatus status) {
        if (ppc.getLatestPosition() == null) {
            status.setBusyString("init_pre_position");
        } else if (ppc.getUserName() == null) {
            status.setBusyString("init_pre_credentials");
        } else if (status.isWaitingForChannelMetadata()) {
            status.setBusyString("init_pre_dashboard");
        } else {
            status.setBusyString("init_pre_content");
        }
    }

    private static PersonalService[] readSubscriptions(JSONArray array) throws JSONException {
        PersonalService[] subscriptions = new PersonalService[array.length()];
        for (int i = 0; i < subscriptions.length; i++) {
            JSONObject s = array.getJSONObject(i);
            subscriptions[i] = new PersonalService(s.getLong("id"), s.getInt("transaction"));
        }
        return subscriptions;
    }

    /** hands each subscription's new, changed and removed events to the controller */
    private void handleEvents(PersonalService[] subscriptions, JSONArray events) throws JSONException {
        Hashtable bySubscription = new Hashtable();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            Long id = Long.valueOf(event.getLong("subscription"));
            Vector list = (Vector) bySubscription.get(id);
            if (list == null) bySubscription.put(id, list = new Vector());
            list.addElement(event);
        }
        Hashtable nextKnown = new Hashtable();
        for (int i = 0; i < subscriptions.length; i++) {
            Long id = Long.valueOf(subscriptions[i].getSubscriptionId());
            Vector list = (Vector) bySubscription.get(id);
            Hashtable known = (Hashtable) knownStamps.get(id);
            if (known == null) known = new Hashtable();
            Hashtable stamps = new Hashtable();
            Vector nuOrChanged = new Vector();
            for (int j = 0; list != null && j < list.size(); j++) {
                JSONObject event = (JSONObject) list.elementAt(j);
                String eventId = event.getString("id");
                Long stamp = Long.valueOf(event.getLong("stamp"));
                stamps.put(eventId, stamp);
                Long old = (Long) known.get(eventId);
                if (old == null || old.longValue() < stamp.longValue()) nuOrChanged.addElement(PushEvent.fromServer(event));
            }
            Vector removed = new Vector();
            for (Enumeration e = known.keys(); e.hasMoreElements();) {
                Object eventId = e.nextElement();
                if (!stamps.containsKey(eventId)) removed.addElement(eventId);
            }
            PushEvent[] nu = new PushEvent[nuOrChanged.size()];
            String[] gone = new String[removed.size()];
            nuOrChanged.copyInto(nu);
            removed.copyInto(gone);
            if ((nu.length == 0 && gone.length == 0) || ppc.handleResults(id.longValue(), nu, gone)) {
                nextKnown.put(id, stamps);
                Service service = (Service) ppc.getContentController().getChannelToId(id.longValue());
                if (service != null) service.setSynchState((byte) 2);
            }
        }
        knownStamps = nextKnown;
    }
}
