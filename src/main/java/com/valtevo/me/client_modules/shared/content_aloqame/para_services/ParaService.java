/*
 * A channel the client makes itself, with no server subscription, fed from the events of the
 * other channels (it listens to the whole content tree). Para services are saved with the
 * content store, each writing its own type tag first.
 */
package com.valtevo.me.client_modules.shared.content_aloqame.para_services;

import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;

import java.io.IOException;

public abstract class ParaService extends Service implements IEventListener {

    protected ParaService(long id, ValtevoMeContentController cc) {
        super(id, cc);
        annotated = true;
    }

    public abstract void serialize(CoreSerialisor s) throws IOException;

    public abstract void deserialize(CoreSerialisor s) throws IOException;
}
