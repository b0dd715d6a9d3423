/*
 * Framed block of wrapped text; its height follows the number of lines at the bounds width.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

public class TextFrameRenderBlock extends AFrameRenderBlock {

    private final TickerTextView textBox;
    private final Paint textPaint = new Paint();

    public TextFrameRenderBlock(Context c, String text) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(PluginColors.detailpage_Content);
        // The paint is set up before the text box is created and given it, so the box measures
        // with this size from the start.
        textPaint.setTextSize(GuiSettings.getDDP(20));
        textBox = new TickerTextView(text);
        textBox.allowTicking(false);
        textBox.setPaint(textPaint);
        drawBackground = false;
    }

    /**
     * The new text can change the line count; getContentHeight recomputes it on every call, so
     * nothing is cached here.
     */
    public void setText(String text) {
        textBox.setText(text);
    }

    /**
     * The colour changes the paint shared with the text box in place and shows on the next paint;
     * this call does not ask for a redraw.
     */
    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The text area leaves FRAME_PADDING on both sides and is held at 1 or more: a 30-pixel
        // frame with a padding of 20 gives -10, which becomes 1.
        int width = Math.max(1, right - left - 2 * FRAME_PADDING);
        textBox.setMaxWidth(width);
        textBox.setVisibleWidth(width);
    }

    @Override
    protected int getContentHeight() {
        // Example: 4 lines at a font spacing of 24.4 give 97.6, truncated to 97.
        return (int) (textBox.computeRealLineCount() * textPaint.getFontSpacing());
    }

    @Override
    protected boolean paintFrameContent(Canvas c, int left, int top, int right, boolean pressed) {
        // The text is drawn at the content origin given by the frame, left-aligned; right is not
        // used.
        textBox.paint(c, textPaint, left, top, false);
        return false;
    }
}
