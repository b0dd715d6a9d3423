/*
 * A block of wrapped text, as tall as its lines at the bounds width.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

/**
 * The height is derived on demand from the wrapped line count, so it follows the current text,
 * paint and bounds width.
 */
public class TextBlock extends ARenderBlock {

    protected final TickerTextView textBox;
    protected Paint paint = new Paint();
    protected boolean textCentered = false;

    public TextBlock(String text) {
        textBox = new TickerTextView(text);
        textBox.allowTicking(false);
        paint.setAntiAlias(true);
        paint.setColor(PluginColors.detailpage_Content);
        textBox.setPaint(paint);
    }

    /**
     * The field and the text box are switched together so getHeight and paintContent measure with
     * the same paint that draws.
     */
    public void setPaint(Paint p) {
        paint = p;
        textBox.setPaint(p);
    }

    public void setTextCentered(boolean centered) {
        textCentered = centered;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Both widths follow the bounds width, so the line count that getHeight uses is the one at
        // this width.
        textBox.setMaxWidth(right - left);
        textBox.setVisibleWidth(right - left);
    }

    @Override
    public int getHeight() {
        // Example: 3 lines at a font spacing of 18.5 give 55.5, cast down to 55.
        return (int) (textBox.computeRealLineCount() * paint.getFontSpacing());
    }

    @Override
    protected boolean paintContent(Canvas c, int left, int top, int right, boolean pressed) {
        // Only left and top place the text; right is not used.
        textBox.paint(c, paint, left, top, textCentered);
        return false;
    }
}
