/*
 * A content block of type 7 that builds one GuiShareAction at construction and returns that same
 * instance from every getAction call. Its label is the e-mail action's custom label, read through
 * the share action each time.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IShareAction;
import com.valtevo.me.client_modules.shared.gui.content.IShareContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IUrlAction;
import com.valtevo.me.shared.events.EMailAction;

public class GuiShareContentBlock implements IShareContentBlock {

    protected GuiShareAction guiShareAction;

    public GuiShareContentBlock(EMailAction emailAction, IUrlAction refAction) {
        guiShareAction = new GuiShareAction(emailAction, refAction);
    }

    public byte getType() {
        return 7;
    }

    public IShareAction getAction() {
        return guiShareAction;
    }

    public String getLabel() {
        return guiShareAction.getCustomLabel();
    }

}
