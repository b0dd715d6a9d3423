/*
 * Base of the hand-painted drawables: holds the bounds, reports its height from them and passes
 * invalidated() on to a registered IInvalidationListener.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class ADrawable implements IDrawable {

    protected final Rect bounds = new Rect();

    private IInvalidationListener invalidationListener;

    @Override
    public abstract boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode);

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public void setBounds(Rect nuBounds) {
        setBounds(nuBounds.left, nuBounds.top, nuBounds.right, nuBounds.bottom);
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    public int getHeight() {
        return bounds.height();
    }

    public void setInvalidatedListener(IInvalidationListener listener) {
        invalidationListener = listener;
    }

    /**
     * Asks the registered listener, if any, for a new frame.
     */
    public void invalidated() {
        IInvalidationListener listener = invalidationListener;
        if (listener != null) {
            listener.invalidated();
        }
    }

    @Override
    public void cleanUp() {
        invalidationListener = null;
    }
}
