/*
 * A button: its label centred in its bounds on the normal or the pressed background.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

public class ButtonBlock extends TextBlock {

    public ButtonBlock(String label) {
        super(label);
        textBox.setMaxLines(1);
        textCentered = true;
    }

    @Override
    public int getHeight() {
        return bounds.height();
    }

    @Override
    protected boolean paintContent(Canvas c, int left, int top, int right, boolean pressed) {
        textBox.paintVerticallyCentered(c, paint, left, top, bounds.height(), true);
        return false;
    }
}
