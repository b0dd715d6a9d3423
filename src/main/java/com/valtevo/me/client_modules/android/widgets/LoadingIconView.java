/*
 * A View that shows a LoadingIcon centred in its bounds. It is exactly one frame wide and takes
 * its height from the measure spec.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class LoadingIconView extends View {

    private LoadingIcon loadingIcon;
    private Rect tmpRect = new Rect();

    public LoadingIconView(Context context) {
        super(context.getApplicationContext());
        loadingIcon = new LoadingIcon(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(loadingIcon.getWidth(), MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setActive(boolean active) {
        loadingIcon.setActive(active);
        // A draw starts the animation, which onDraw then keeps going.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        tmpRect.set(0, 0, getWidth(), getHeight());
        loadingIcon.paintYourself(canvas, tmpRect);
        if(loadingIcon.isActive()) {
            // While active, each draw schedules the next one, so the animation keeps running until
            // setActive(false) is called.
            postInvalidate();
        }
    }
}
