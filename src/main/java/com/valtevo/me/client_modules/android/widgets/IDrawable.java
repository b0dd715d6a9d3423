/*
 * Something the canvas-drawn widgets paint by hand: it keeps bounds and paints itself at those
 * bounds shifted by an offset. One instance may be shared by several owners, each of which calls
 * cleanUp, so cleanUp must leave it paintable.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface IDrawable {

    void setBounds(int left, int top, int right, int bottom);

    Rect getBounds();

    /**
     * @return true while the drawable needs another frame
     */
    boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode);

    void cleanUp();
}
