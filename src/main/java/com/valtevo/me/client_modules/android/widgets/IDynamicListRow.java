/*
 * A row of a DynamicListView. Positions are list coordinates: the list sets each row's top while
 * painting, and the bottom is the top plus the (animated) height.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;

public interface IDynamicListRow {

    void setContainerList(DynamicListView list);

    void setTopY(int topY);

    int getTopY();

    int getBottomY();

    /**
     * @param animated true for the height shown now, false for the full height
     */
    int getHeight(boolean animated);

    void setLayoutDirty();

    boolean layoutDirty();

    void layout(int width);

    boolean isOpaque();

    /**
     * @return true while the row needs another frame
     */
    boolean paint(Canvas c, int x, int y, int width, boolean flinging, boolean selected);

    /**
     * Draws the shadow below the row's bottom; listTop is the screen y of the list's top.
     */
    void drawShadow(Canvas c, int x, float listTop, int width, Drawable shadow);

    boolean onTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onTrackballEvent(MotionEvent event);

    /** D-pad centre or trackball click on the selected row */
    void activated();

    void setFocused(boolean focused);

    void populateAccessibilityEvent(AccessibilityEventWrapper ae);

    void setRowClickListener(ADynamicListRow.IRowClickListener listener);

    void cleanUp();
}
