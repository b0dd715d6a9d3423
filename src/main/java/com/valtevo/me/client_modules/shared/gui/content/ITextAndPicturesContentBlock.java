package com.valtevo.me.client_modules.shared.gui.content;

public interface ITextAndPicturesContentBlock extends ITextContentBlock {

    /** Null or empty = no thumbnail. */
    String[] getThumbnailUrls();
}
