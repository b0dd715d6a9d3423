/*
 * A block whose main content is a text description (snippet type 1, a text snippet as well).
 */
package com.valtevo.me.shared.events;

public class TextDominatedContentBlock extends TextContentSnippet {

    public TextDominatedContentBlock(String description) {
        super(description);
    }

    public String getDescription() {
        return getText();
    }

    public int getContentSnippetType() {
        return 1;
    }
}
