/*
 * Paints an Android Drawable at this drawable's bounds shifted by the paint offset, in whatever
 * state the caller gave it.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class AndroidDrawableWrapper extends ADrawable {

    private final Drawable drawable;

    public AndroidDrawableWrapper(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        drawable.setBounds(bounds.left + xOffset, bounds.top + yOffset, bounds.right + xOffset,
                bounds.bottom + yOffset);
        drawable.draw(c);
        return false;
    }
}
