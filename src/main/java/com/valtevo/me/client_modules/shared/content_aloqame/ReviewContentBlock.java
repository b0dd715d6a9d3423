/*
 * A review block (type 1): the average rating (0 to 5) and the number of ratings.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IReviewContentBlock;

public class ReviewContentBlock extends ContentBlock implements IReviewContentBlock {

    private final float rating;
    private final int ratingCount;

    public ReviewContentBlock(String label, float rating, int ratingCount) {
        super((byte) 1, label, null);
        this.rating = rating;
        this.ratingCount = ratingCount;
    }

    public float getRating() {
        return rating;
    }

    public int getRatingCount() {
        return ratingCount;
    }
}
