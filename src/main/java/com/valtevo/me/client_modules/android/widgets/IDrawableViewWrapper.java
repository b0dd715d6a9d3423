/*
 * An Android View that shows a hand-painted drawable: onDraw paints it at (0, 0), and the view
 * redraws whenever the drawable reports itself invalidated or wants another frame.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class IDrawableViewWrapper extends View implements IInvalidationListener {

    private final IDrawable drawable;

    public IDrawableViewWrapper(Context c, IDrawable drawable) {
        super(c);
        this.drawable = drawable;
        if (drawable instanceof ADrawable) {
            ((ADrawable) drawable).setInvalidatedListener(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable.paint(canvas, 0, 0, false)) {
            postInvalidate();
        }
    }

    @Override
    public void invalidated() {
        postInvalidate();
    }
}
