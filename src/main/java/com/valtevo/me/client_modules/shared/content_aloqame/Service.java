/*
 * A subscribed channel as the GUI sees it: its metadata (name, icon, type, state, bundle), its
 * push events and the client's own settings for it (deck position, sorting, awake locks). Events
 * from the server are merged by mergeResults; events a channel builds from other channels (the
 * para services) come in through processIncomingEvent.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.Vector;

public class Service extends CoreChannel implements IService {

    private String name;
    private String iconUrl;
    private String queryUrl;
    private byte serviceType = 1;
    private byte serviceState = DefaultOptions.CHANNELS_START_AS_INACTIVE ? (byte) 2 : (byte) 3;
    private byte synchState;
    private long feedID;
    private boolean autoSuspendInSleepMode;
    private byte[] sortingPriorities;
    private final Vector children = new Vector();

    /** locks (bit flags, 16 = a widget shows it) that keep this service awake in sleep mode */
    byte awakeLocks;

    /** set once the service's metadata has arrived; only annotated services are listed */
    protected boolean annotated;

    protected short deckPosition = Short.MAX_VALUE;

    public Service(long id, ValtevoMeContentController cc) {
        super(id, cc);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public byte getServiceType() {
        return serviceType;
    }

    public byte getServiceState() {
        return serviceState;
    }

    public void setServiceState(byte serviceState) {
        this.serviceState = serviceState;
    }

    public byte getSynchState() {
        return synchState;
    }

    /** 2 = fully synched; the synching listeners hear of every change */
    public void setSynchState(byte nuSynchState) {
        if (synchState == nuSynchState) return;
        synchState = nuSynchState;
        contentController.getPluginController().fireSynchingChanged(this, nuSynchState);
    }

    public long getFeedID() {
        return feedID;
    }

    public boolean isAutoSuspendInSleepMode() {
        return autoSuspendInSleepMode;
    }

    public void setAutoSuspendInSleepMode(boolean autoSuspend) {
        autoSuspendInSleepMode = autoSuspend;
    }

    public short getDeckPosition() {
        return deckPosition;
    }

    /** takes the fields the channel metadata carries (see stubs/server/PROTOCOL.md, E2) */
    void applyMetadata(String name, String iconUrl, String queryUrl, byte type, long feedID, String[] tags) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.queryUrl = queryUrl;
        this.serviceType = type;
        this.feedID = feedID;
        setTags(tags);
    }

    public IService getBundle() {
        return (IService) parent;
    }

    void setBundle(Service bundle) {
        if (parent == bundle) return;
        if (parent != null) ((Service) parent).children.removeElement(this);
        parent = bundle;
        if (bundle != null) bundle.children.addElement(this);
    }

    public IService[] getChildServices() {
        synchronized (children) {
            Service[] ret = new Service[children.size()];
            children.copyInto(ret);
            java.util.Arrays.sort(ret, new java.util.Comparator() {
                public int compare(Object a, Object b) {
                    return ((Service) a).getDeckPosition() - ((Service) b).getDeckPosition();
                }
            });
            return ret;
        }
    }

    public IPushEvent[] getEvents() {
        synchronized (results) {
            CoreResult[] ret = contentController.buildResultArray(results.size());
            results.copyInto(ret);
            return (IPushEvent[]) ret;
        }
    }

    public IPushEvent getEvent(String eventId) {
        return (IPushEvent) getResult(eventId);
    }

    public int getOverallEventCount() {
        int count = results.size();
        IService[] c = getChildServices();
        for (int i = 0; i < c.length; i++) {
            count += c[i].getOverallEventCount();
        }
        return count;
    }

    public void setRead() {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                ((PushEvent) results.elementAt(i)).setRead(true);
            }
        }
    }

    /**
     * Sort keys, the first deciding: -90 headline (A to Z), -91 reception date (newest first).
     */
    public void setSortingPriorities(byte[] priorities) {
        sortingPriorities = priorities;
        sortResults();
        contentController.getPluginController().fireResorting(this);
    }

    private void sortResults() {
        final byte[] prios = sortingPriorities;
        if (prios == null) return;
        synchronized (results) {
            java.util.Collections.sort(results, new java.util.Comparator() {
                public int compare(Object a, Object b) {
                    PushEvent e1 = (PushEvent) a, e2 = (PushEvent) b;
                    for (int i = 0; i < prios.length; i++) {
                        int c = 0;
                        if (prios[i] == -90) {
                            c = String.valueOf(e1.getHeadline()).compareToIgnoreCase(String.valueOf(e2.getHeadline()));
                        } else if (prios[i] == -91) {
                            c = Long.compare(e2.getReceptionDate(), e1.getReceptionDate());
                        }
                        if (c != 0) return c;
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Merges the server's results for this channel: new ones are added, known ones replaced (the
     * user's read and favourite flags carry over), and the given ids removed. Listeners hear one
     * new or removed event singly, several as one bulk change, and each replaced one as a change
     * of type 0.
     */
    public void mergeResults(PushEvent[] incoming, String[] removedIds) {
        Vector added = new Vector();
        Vector changed = new Vector();
        Vector removed = new Vector();
        synchronized (results) {
            for (int i = 0; i < removedIds.length; i++) {
                CoreResult old = getResult(removedIds[i]);
                if (old != null) {
                    results.removeElement(old);
                    removed.addElement(old);
                }
            }
            for (int i = 0; i < incoming.length; i++) {
                PushEvent old = (PushEvent) getResult(incoming[i].getID());
                if (old == null) {
                    results.addElement(incoming[i]);
                    added.addElement(incoming[i]);
                } else {
                    incoming[i].setIsFavorite(old.isFavorite());
                    incoming[i].setRead(old.getRead());
                    results.setElementAt(incoming[i], results.indexOf(old));
                    changed.addElement(incoming[i]);
                }
            }
            sortResults();
        }
        if (added.size() == 1 && removed.isEmpty()) {
            notifyListeners_new((CoreResult) added.elementAt(0));
        } else if (removed.size() == 1 && added.isEmpty()) {
            notifyListeners_removed((CoreResult) removed.elementAt(0));
        } else if (added.size() + removed.size() > 0) {
            CoreResult[] r = contentController.buildResultArray(removed.size());
            CoreResult[] a = contentController.buildResultArray(added.size());
            removed.copyInto(r);
            added.copyInto(a);
            notifyListeners_bulkInSubtree(this, r, a);
        }
        for (int i = 0; i < changed.size(); i++) {
            notifyListeners_changed((CoreResult) changed.elementAt(i), (byte) 0);
        }
    }

    /** takes an event from elsewhere in as a copy: new ones through acceptNewResult, known ones replaced */
    protected void processIncomingEvent(ClientUserEvent toProcess) {
        CoreResult local = buildLocalEvent(toProcess);
        CoreResult old;
        synchronized (results) {
            old = getResult(local.getID());
            if (old != null) results.setElementAt(local, results.indexOf(old));
        }
        if (old == null) {
            acceptNewResult(local);
        } else {
            notifyListeners_changed(local, (byte) 0);
        }
    }

    protected CoreResult buildLocalEvent(ClientUserEvent toProcess) {
        return new PushEvent((PushEvent) toProcess);
    }

    protected void acceptNewResult(CoreResult copyOfNuResult) {
        synchronized (results) {
            results.addElement(copyOfNuResult);
            sortResults();
        }
        notifyListeners_new(copyOfNuResult);
    }

    /** removes the stored result with the given result's id */
    public void removeResultAndNotify(CoreResult toRemove) {
        CoreResult stored;
        synchronized (results) {
            stored = getResult(toRemove.getID());
            if (stored != null) results.removeElement(stored);
        }
        if (stored != null) notifyListeners_removed(stored);
    }

    public String toString() {
        return "Service " + id + " (" + name + ")";
    }
}
