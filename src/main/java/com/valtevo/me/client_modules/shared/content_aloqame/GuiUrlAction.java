/*
 * Adapts a WebAction of an event to IUrlAction: its type, label and URL are the WebAction's.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IUrlAction;
import com.valtevo.me.shared.events.WebAction;

public class GuiUrlAction implements IUrlAction {

    private final WebAction webAction;

    /** ownerEvent and waIndex name where the action comes from; opening it needs only the WebAction */
    public GuiUrlAction(IPushEvent ownerEvent, WebAction wa, int waIndex) {
        webAction = wa;
    }

    public byte getType() {
        return webAction.getType();
    }

    public String getCustomLabel() {
        return webAction.getCustomLabel();
    }

    public String getUrl() {
        return webAction.getUrl();
    }
}
