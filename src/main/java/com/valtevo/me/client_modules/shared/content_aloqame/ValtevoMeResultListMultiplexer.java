/*
 * Fans out result-tree changes to registered IEventListener objects, casting the core result and
 * channel types to the event and service types the listeners expect. Each handler locks the
 * listener Vector while walking it from the end, so add and remove calls from other threads wait
 * until the notification finishes. Results must be PushEvent instances and channels must implement
 * IService, otherwise the casts throw ClassCastException.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.IResultListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.Vector;

/**
 * An extended version of the ResultListeners that allows
 * a core result tree to report its changes to all local
 * registered listeners.
 */
public class ValtevoMeResultListMultiplexer implements IResultListenerMultiplexer {

    /**
     * A vector for registered global result listeners.
     */
    private static Vector globalListeners = new Vector();

    /**
     * A vector for all currently registered result listeners
     * at this multiplexer.
     * Any of these result listeners will get informed, whenever
     * any added result changes.
     */
    private Vector listeners = new Vector();

    /**
     * Listeners are skipped when both arrays are empty, and null arrays throw
     * NullPointerException. The casts to PushEvent[] need arrays whose runtime type is PushEvent[]
     * or a subtype array; a CoreResult[] that merely holds PushEvents still fails.
     */
    public void handleBulkResultChange(CoreChannel subtree, CoreResult[] removedResults, CoreResult[] newResults) {
        synchronized (listeners) {
            if (newResults.length > 0 || removedResults.length > 0) {
                // Walking down from the last index means that a listener removing itself during
                // its callback only shifts entries already visited, so no other listener is
                // skipped. Such a call comes from the same thread and re-enters the lock.
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    ((IEventListener) listeners.elementAt(i)).handleBulkEventChange((IService) subtree,
                            (PushEvent[]) removedResults,
                            (PushEvent[]) newResults);
                }
            }
        }
    }

    public void handleNewResult(CoreResult nuResult, CoreChannel subtree) {
        synchronized (listeners) {
            // addListener appends, so the most recently registered listener is notified first.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ((IEventListener) listeners.elementAt(i)).handleNewEvent((IPushEvent) nuResult, (IService) subtree);
            }
        }
    }

    public void handleResultChanged(CoreResult changed, CoreChannel subTree, byte changeType) {

        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ((IEventListener) listeners.elementAt(i)).handleEventChanged((IPushEvent) changed, (IService) subTree, changeType);
            }
        }
    }

    public void handleResultRemoved(CoreChannel subtree, CoreResult deleted) {
        synchronized (listeners) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ((IEventListener) listeners.elementAt(i)).handleEventRemoved((IPushEvent) deleted, (IService) subtree);
            }
        }
    }

    /**
     * Removes a listener from the regsitered list. The listener would not
     * receive any further notifications.
     *
     * @param toRemove the listener to remove
     */
    public void removeListener(Object toRemove) {
        synchronized (listeners) {
            // Lookup uses equals; a listener that is not registered is simply ignored.
            if (listeners.contains(toRemove)) listeners.removeElement(toRemove);
        }
    }

    /**
     * This method makes sure a new listener is added, if it is not already registered.
     *
     * @param nuListener the listener to notify
     */
    public void addListener(IEventListener nuListener) {
        synchronized (listeners) {
            // Duplicates are detected with equals, so registering the same listener twice still
            // yields one notification per change.
            if (!listeners.contains(nuListener)) {
                listeners.addElement(nuListener);
            }
        }
    }

    private void printGlobalListeners() {
        for (int i = 0; i < globalListeners.size(); i++) {
            CoreLog.e(" ** el " + i + ": " + globalListeners.get(i));
        }
    }

}
