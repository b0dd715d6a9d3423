/*
 * Fans out the changes of a channel's results to its event listeners.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.me.client_modules.shared.gui.content.IEventListener;

/**
 * Every CoreChannel owns one; its notify methods call its own, each ancestor bundle's, then the
 * controller's global multiplexer, passing the changed channel (for bulk changes, the given
 * subtree).
 */
public interface IResultListenerMultiplexer {

    void handleBulkResultChange(CoreChannel subtree, CoreResult[] removedResults, CoreResult[] newResults);

    void handleNewResult(CoreResult nuResult, CoreChannel subtree);

    void handleResultChanged(CoreResult changed, CoreChannel subTree, byte changeType);

    /**
     * Here the channel comes before the result, unlike in the other handlers.
     */
    void handleResultRemoved(CoreChannel subtree, CoreResult deleted);

    void removeListener(Object toRemove);

    void addListener(IEventListener nuListener);
}
