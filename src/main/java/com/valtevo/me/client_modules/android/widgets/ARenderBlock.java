/*
 * A hand-painted block: paint draws the background (the pressed one while pressed) when
 * drawBackground is set, then the subclass content at the bounds shifted by the offset. A
 * clickable block follows touches: down inside the bounds presses it, up while pressed releases
 * it and, still inside, clicks it; each change asks for a frame through invalidated().
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

public abstract class ARenderBlock extends ADrawable implements IDrawable {

    public interface IBlockClickListener {
        void handleClick(ARenderBlock clickedBlock);

        void handleTouchUp(ARenderBlock block);

        void handleTouchDown(ARenderBlock block);
    }

    protected ADrawable contentBack = new ColorDrawable(PluginColors.detailpage_ContentBack);
    protected ADrawable contentBackSelected = new ColorDrawable(PluginColors.detailpage_ContentBackSelected);
    protected boolean drawBackground = true;

    private boolean clickable = false;
    private boolean pressed = false;
    private IBlockClickListener clickListener;

    /**
     * Paints the content; left, top and right are canvas coordinates.
     *
     * @return true while the block needs another frame
     */
    protected abstract boolean paintContent(Canvas c, int left, int top, int right, boolean pressed);

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        if (drawBackground) {
            ADrawable back = pressed && contentBackSelected != null ? contentBackSelected : contentBack;
            if (back != null) {
                back.setBounds(bounds.left, bounds.top, bounds.right, bounds.top + getHeight());
                back.paint(c, xOffset, yOffset, quickMode);
            }
        }
        return paintContent(c, bounds.left + xOffset, bounds.top + yOffset, bounds.right + xOffset,
                pressed);
    }

    public void setDrawBackground(boolean draw) {
        drawBackground = draw;
    }

    public void setBackgroundDrawable(ADrawable normal, ADrawable whilePressed) {
        contentBack = normal;
        contentBackSelected = whilePressed;
    }

    public void setClickable(boolean nuClickable) {
        clickable = nuClickable;
    }

    public void setClickListener(IBlockClickListener listener) {
        clickListener = listener;
    }

    public void clicked() {
        IBlockClickListener listener = clickListener;
        if (listener != null) {
            listener.handleClick(this);
        }
    }

    /**
     * @return true if the event pressed or released this block
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (!clickable) {
            return false;
        }
        IBlockClickListener listener = clickListener;
        boolean inside = bounds.contains((int) event.getX(), (int) event.getY());
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (inside) {
                pressed = true;
                if (listener != null) {
                    listener.handleTouchDown(this);
                }
                invalidated();
            }
            return inside;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pressed && !inside) {
                pressed = false;
                invalidated();
            }
            return false;
        } else if (pressed) {
            pressed = false;
            if (inside && action == MotionEvent.ACTION_UP) {
                clicked();
            }
            if (listener != null) {
                listener.handleTouchUp(this);
            }
            invalidated();
            return true;
        }
        return false;
    }

    @Override
    public void cleanUp() {
        clickListener = null;
        super.cleanUp();
    }
}
