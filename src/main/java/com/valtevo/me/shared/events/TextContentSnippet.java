/*
 * A push event's preview text, as notifications and the widget show it (snippet type 0).
 */
package com.valtevo.me.shared.events;

public class TextContentSnippet extends AContentSnippet {

    private final String text;

    public TextContentSnippet(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getContentSnippetType() {
        return 0;
    }
}
