/*
 * The comments and check-ins of an event as a snippet (snippet type 2): the renderers read them
 * from the event's social info.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.events.AContentSnippet;

public class CommentsContentBlock extends AContentSnippet {

    private final IPushEvent event;

    public CommentsContentBlock(IPushEvent event) {
        this.event = event;
    }

    public IPushEvent getEvent() {
        return event;
    }

    public int getContentSnippetType() {
        return 2;
    }
}
