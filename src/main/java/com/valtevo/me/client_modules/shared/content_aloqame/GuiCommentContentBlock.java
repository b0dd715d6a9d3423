/*
 * Exposes an event's comments as a content block of type 4 with no action or label. It reads the
 * owner PushEvent's social info on every call, so it reflects later changes without the block
 * being rebuilt.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICommentContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

public class GuiCommentContentBlock implements ICommentContentBlock {

    private final PushEvent owner;

    public GuiCommentContentBlock(final PushEvent owner) {
        this.owner = owner;
    }

    public byte getType() {
        return 4;
    }

    public IAction getAction() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    public IEventComment[] getComments() {
        return owner.getSocialInfo().getComments();
    }

    public boolean hasMoreComments() {
        return owner.getSocialInfo().hasMoreComments();
    }

    /**
     * Collapses the social info's getLikeState() value to two states: 0 stays 0 and any other
     * value becomes 1.
     */
    public byte getCommentLoadState() {
        return (owner.getSocialInfo().getLikeState() == 0
                        ? (byte) 0
                        : (byte) 1);
    }
}
