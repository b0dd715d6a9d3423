/*
 * Callbacks telling a listener that a service was added, changed, deleted or replaced by another.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IServiceListener {

    void handleNewService(IService service);

    void handleServiceChanged(IService service);

    void handleServiceDeleted(IService service);

    void handleServiceReplaced(IService oldService, IService replacement);
}
