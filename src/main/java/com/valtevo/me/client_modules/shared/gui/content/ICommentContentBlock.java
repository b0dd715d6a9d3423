/*
 * A content block of type 4 holding an event's comments, whether more exist, and their load state.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

public interface ICommentContentBlock extends IContentBlock {

    IEventComment[] getComments();

    boolean hasMoreComments();

    /** 0 = still loading. */
    byte getCommentLoadState();
}
