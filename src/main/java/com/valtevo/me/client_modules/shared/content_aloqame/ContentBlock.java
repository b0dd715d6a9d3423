/*
 * A content block of an event as the server sent it: its type (see IContentBlock), optional label
 * and optional action. The subclasses add what their type carries.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;

public class ContentBlock implements IContentBlock {

    private final byte type;
    private final String label;
    private final IAction action;

    public ContentBlock(byte type, String label, IAction action) {
        this.type = type;
        this.label = label;
        this.action = action;
    }

    public byte getType() {
        return type;
    }

    public IAction getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }
}
