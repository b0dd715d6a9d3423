/*
 * A node of the content tree: a channel with its results, its tags and the transaction id of the
 * metadata it was last annotated with. Changes of its results go to its own listeners, to those
 * of every bundle above it and to the content controller's global listeners, each told in which
 * channel the change happened.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeResultListMultiplexer;

import java.util.Vector;

public class CoreChannel {

    protected final long id;

    protected final ValtevoMeContentController contentController;

    /** The results (PushEvents) of this channel; all access synchronizes on the vector. */
    protected Vector results = new Vector();

    /** The bundle this channel belongs to, or null for a root channel. */
    protected CoreChannel parent;

    private int lastTransactionID;

    private String[] tags = new String[0];

    private final IResultListenerMultiplexer multiplexer = new ValtevoMeResultListMultiplexer();

    public CoreChannel(long id, ValtevoMeContentController contentController) {
        this.id = id;
        this.contentController = contentController;
    }

    public long getID() {
        return id;
    }

    public int getLastTransactionID() {
        return lastTransactionID;
    }

    public void setLastTransactionID(int lastTransactionID) {
        this.lastTransactionID = lastTransactionID;
    }

    public CoreResult getResult(String resultId) {
        synchronized (results) {
            for (int i = results.size() - 1; i >= 0; i--) {
                CoreResult r = (CoreResult) results.elementAt(i);
                if (r.getID().equals(resultId)) return r;
            }
        }
        return null;
    }

    public boolean hasTag(String tag) {
        String[] t = tags;
        for (int i = 0; i < t.length; i++) {
            if (t[i].equals(tag)) return true;
        }
        return false;
    }

    public void setTags(String[] tags) {
        this.tags = tags == null ? new String[0] : tags;
    }

    public IResultListenerMultiplexer getResultListenerMultiplexer() {
        return multiplexer;
    }

    /** this channel's listeners, those of the bundles above it, then the global ones */
    private Vector listenerChain() {
        Vector chain = new Vector();
        for (CoreChannel c = this; c != null; c = c.parent) {
            chain.addElement(c.multiplexer);
        }
        chain.addElement(contentController.getGlobalMultiplexer());
        return chain;
    }

    public void notifyListeners_new(CoreResult nuResult) {
        Vector chain = listenerChain();
        for (int i = 0; i < chain.size(); i++) {
            ((IResultListenerMultiplexer) chain.elementAt(i)).handleNewResult(nuResult, this);
        }
    }

    public void notifyListeners_changed(CoreResult changed, byte changeType) {
        Vector chain = listenerChain();
        for (int i = 0; i < chain.size(); i++) {
            ((IResultListenerMultiplexer) chain.elementAt(i)).handleResultChanged(changed, this, changeType);
        }
    }

    public void notifyListeners_removed(CoreResult deleted) {
        Vector chain = listenerChain();
        for (int i = 0; i < chain.size(); i++) {
            ((IResultListenerMultiplexer) chain.elementAt(i)).handleResultRemoved(this, deleted);
        }
    }

    public void notifyListeners_bulkInSubtree(CoreChannel subtree, CoreResult[] removed, CoreResult[] added) {
        Vector chain = listenerChain();
        for (int i = 0; i < chain.size(); i++) {
            ((IResultListenerMultiplexer) chain.elementAt(i)).handleBulkResultChange(subtree, removed, added);
        }
    }
}
