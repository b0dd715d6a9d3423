/*
 * A text block: type 2 (text with an optional action) or type 3 (text with optional pictures).
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ITextAndPicturesContentBlock;

/**
 * One class serves both types 2 and 3; which one an instance is depends only on the type passed
 * in.
 */
public class TextContentBlock extends ContentBlock implements ITextAndPicturesContentBlock {

    private final String text;
    /**
     * null when the server's block had no pictures key, not an empty array.
     */
    private final String[] thumbnailUrls;

    public TextContentBlock(byte type, String label, IAction action, String text, String[] thumbnailUrls) {
        super(type, label, action);
        this.text = text;
        this.thumbnailUrls = thumbnailUrls;
    }

    public String getText() {
        return text;
    }

    public String[] getThumbnailUrls() {
        return thumbnailUrls;
    }
}
