/*
 * A type 1 content block carrying a rating and its count.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IReviewContentBlock extends IContentBlock {

    /** 0 to 5. */
    float getRating();

    int getRatingCount();
}
