/*
 * Test fixture: a list row of fixed height that shows one datum, as the row factories' rows do.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;

class DataRow extends AAnimatedRow implements IRowFactory.IHandledRow {
    /**
     * Fixed content height the tests' scroll arithmetic uses: ten rows of 200 px give 2000 px of
     * content.
     */
    static final int HEIGHT = 200;

    final Object data;
    /**
     * Set only by doCleanUp, so a test can see whether the list cleaned this row up.
     */
    boolean cleaned;

    DataRow(Object data) {
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public boolean contains(Object d) {
        // Compares by equals, so a boxed Integer datum matches any equal Integer, not only the
        // same object.
        return data.equals(d);
    }

    @Override
    protected int getContentHeight() {
        return HEIGHT;
    }

    @Override
    protected void doLayout(int rowContentWidth) {
    }

    @Override
    protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
        // Draws nothing and returns false on every call.
        return false;
    }

    @Override
    protected void doCleanUp() {
        cleaned = true;
    }
}
