/*
 * A share action of type 8 that pairs an e-mail action, which supplies its label, with a
 * referenced URL action returned as is. The static helper wraps a WebAction and its index in a
 * GuiUrlAction so it can serve as that referenced action.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IShareAction;
import com.valtevo.me.client_modules.shared.gui.content.IUrlAction;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.WebAction;

public class GuiShareAction implements IShareAction {

    private EMailAction emailAction;
    private IUrlAction refAction;

    public GuiShareAction(EMailAction emailAction, IUrlAction refAction) {
        this.emailAction = emailAction;
        this.refAction = refAction;
    }

    public IUrlAction getReferencedAction() {
        return refAction;
    }

    public byte getType() {
        return 8;
    }

    /**
     * The label is always read from the e-mail action, so a null emailAction throws
     * NullPointerException here.
     */
    public String getCustomLabel() {
        return emailAction.getCustomLabel();
    }

    public static IUrlAction createUrlActionFromWebAction(final IPushEvent ownerEvent, final WebAction wa, final int waIndex) {
        return new GuiUrlAction(ownerEvent, wa, waIndex);
    }
}
