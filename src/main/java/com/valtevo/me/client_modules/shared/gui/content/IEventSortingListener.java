/*
 * Told when the events of a service have been re-sorted.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IEventSortingListener {

    void handleResorting(IService changedService);
}
