/*
 * Base of the DynamicListView rows. layout clears the dirty flag and lets the subclass lay out at
 * the row width; paint fills the background (and the selection colour while selected or touched)
 * and lets the subclass paint. A touch that goes up within CLICK_TOLERANCE of where it went down
 * and within 300 ms is a click and goes to the row click listener, as do D-pad/trackball
 * activations. postInvalidate asks the containing list for a frame; cleanUp runs doCleanUp once.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

/**
 * Subclasses supply getContentHeight, doLayout and doPaint. getHeight ignores its animated flag
 * here, so the shown and the full height are both the content height, and getBottomY is topY plus
 * that height.
 */
public abstract class ADynamicListRow implements IDynamicListRow {

    public interface IRowClickListener {
        void onClicked(IDynamicListRow clickedRow);
    }

    /**
     * Milliseconds. countsAsClick needs the time from down to now to be strictly below this.
     */
    protected static final long CLICK_TIME = 300;

    protected DynamicListView containerList;
    protected IRowClickListener clickListener;
    /**
     * Starts true, so layoutDirty() reports that the row needs laying out until layout is first
     * called.
     */
    protected boolean layoutDirty = true;
    /**
     * Set on a down only when a click listener is registered. While set, paint draws the selection
     * colour even if the row is not selected.
     */
    protected boolean touched = false;
    protected boolean focused = false;
    protected float downX;
    protected float downY;
    protected long touchDownTime;
    /**
     * Guards doCleanUp so that repeated cleanUp calls run it just once.
     */
    protected boolean cleanedUp = false;

    /**
     * A null background also makes isOpaque answer false.
     */
    private IDrawable background;
    private int topY;
    private final Paint helperPaint = new Paint();

    /** the row's full height */
    protected abstract int getContentHeight();

    protected abstract void doLayout(int rowContentWidth);

    /**
     * @return true while the row needs another frame
     */
    protected abstract boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected);

    protected void doCleanUp() {
    }

    @Override
    public void setContainerList(DynamicListView list) {
        containerList = list;
    }

    @Override
    public void setTopY(int nuTopY) {
        topY = nuTopY;
    }

    @Override
    public int getTopY() {
        return topY;
    }

    @Override
    public int getBottomY() {
        return topY + getHeight(true);
    }

    @Override
    public int getHeight(boolean animated) {
        return getContentHeight();
    }

    @Override
    public void setLayoutDirty() {
        layoutDirty = true;
    }

    @Override
    public boolean layoutDirty() {
        return layoutDirty;
    }

    @Override
    public void layout(int width) {
        // The flag is cleared before doLayout runs, so a setLayoutDirty call made during doLayout
        // stays in effect.
        layoutDirty = false;
        doLayout(width);
    }

    public void setBackground(IDrawable back) {
        background = back;
    }

    @Override
    public boolean isOpaque() {
        return background != null;
    }

    @Override
    public boolean paint(Canvas c, int x, int y, int width, boolean flinging, boolean selected) {
        int height = getHeight(true);
        if (background != null) {
            // The bounds start at the origin, and x and y are passed as the paint offset. For
            // example, x=10, y=200, width=300 and height=50 fill 10,200 to 310,250.
            background.setBounds(0, 0, width, height);
            background.paint(c, x, y, flinging);
        }
        // The overlay goes over the background and under the subclass content.
        if (selected || touched) {
            helperPaint.setColor(PluginColors.selectionColor);
            c.drawRect(x, y, x + width, y + height, helperPaint);
        }
        return doPaint(c, x, y, width, flinging, selected);
    }

    /**
     * A light line at the row's top and a dark one at its bottom.
     */
    protected void drawSeparator(Canvas c, int x, int y, int width) {
        // Uses the full height, which in this base class equals the animated one.
        int height = getHeight(false);
        helperPaint.setColor(PluginColors.listscreen_RowSeparatorTop);
        c.drawRect(x, y, x + width, y + PluginLayout.LIST_SEPARATOR_HEIGHT_TOP, helperPaint);
        helperPaint.setColor(PluginColors.listscreen_RowSeparatorBottom);
        c.drawRect(x, y + height - PluginLayout.LIST_SEPARATOR_HEIGHT_BOTTOM, x + width, y + height,
                helperPaint);
    }

    @Override
    public void drawShadow(Canvas c, int x, float listTop, int width, Drawable shadow) {
        // getBottomY is in list coordinates, and adding listTop turns it into screen y. For
        // example, listTop=100, topY=40 and height=60 put the shadow's top at 200.
        int top = (int) (listTop + getBottomY());
        shadow.setBounds(x, top, x + width, top + PluginLayout.SHADOW_WIDTH_DEEP);
        shadow.draw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean clicked = false;
        int action = event.getAction();
        // Remembers where and when the press began, for countsAsClick.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            touchDownTime = System.currentTimeMillis();
            if (clickListener != null) {
                setNowTouched(true);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Once the finger strays beyond the tolerance or the time runs out, the row stays
            // untouched until the next down.
            if (touched && !countsAsClick(event)) {
                setNowTouched(false);
            }
        } else {
            // Any other action ends the touch, a cancel included. Only an up that still passes
            // countsAsClick is a click.
            clicked = touched && action == MotionEvent.ACTION_UP && countsAsClick(event);
            if (touched) {
                setNowTouched(false);
            }
            if (clicked) {
                clickListener.onClicked(this);
            }
        }
        // True only for a click; a down or a move answers false.
        return clicked;
    }

    protected boolean countsAsClick(MotionEvent event) {
        // Straight-line distance: moving 3 px across and 4 px down gives 5, which must be below
        // CLICK_TOLERANCE.
        return PointF.length(event.getX() - downX, event.getY() - downY) < GuiSettings.CLICK_TOLERANCE
                && System.currentTimeMillis() - touchDownTime < CLICK_TIME;
    }

    /**
     * Every change of the touched state asks for a frame, so the selection colour appears or goes
     * at once.
     */
    protected void setNowTouched(boolean nowTouched) {
        touched = nowTouched;
        postInvalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void activated() {
        // Key and trackball activation skips the distance and time checks of a touch.
        if (clickListener != null) {
            clickListener.onClicked(this);
        }
    }

    @Override
    public void setFocused(boolean nuFocused) {
        focused = nuFocused;
    }

    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
    }

    @Override
    public void setRowClickListener(IRowClickListener listener) {
        clickListener = listener;
    }

    public void postInvalidate() {
        // Reads the field once, so the null check and the call use the same list.
        DynamicListView list = containerList;
        if (list != null) {
            list.invalidateMe(this);
        }
    }

    @Override
    public void cleanUp() {
        // Set before doCleanUp runs.
        if (!cleanedUp) {
            cleanedUp = true;
            doCleanUp();
        }
    }
}
