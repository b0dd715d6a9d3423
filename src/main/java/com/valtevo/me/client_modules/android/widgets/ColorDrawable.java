/*
 * Fills its bounds, shifted by the paint offset, with one color.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

public class ColorDrawable extends ADrawable implements IDrawable {

    /**
     * The fill style and colour are set once, in the constructor, and never change afterwards.
     */
    private final Paint paint = new Paint();

    public ColorDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        c.drawRect(bounds.left + xOffset, bounds.top + yOffset, bounds.right + xOffset,
                bounds.bottom + yOffset, paint);
        // A plain fill has nothing to animate, so it never asks for another frame.
        return false;
    }
}
