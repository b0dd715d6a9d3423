/*
 * A section headline in a list: one line of headline text, not clickable.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

public class HeaderListRow extends ADynamicListRow {

    /**
     * Used on all four sides of the title, both for the inset and for the height.
     */
    private static final int PADDING = GuiSettings.getDDP(6);

    private final String title;
    private final TickerTextView titleBox;
    private final Paint titlePaint = new Paint();
    private int height;

    public HeaderListRow(Context c, String title) {
        this.title = title;
        titlePaint.setAntiAlias(true);
        titlePaint.setFakeBoldText(true);
        titlePaint.setColor(PluginColors.listscreen_Headline);
        titlePaint.setTextSize(ResourceTranslator.getDimension(c, "result_list_headline_text_size"));
        titleBox = new TickerTextView(title);
        titleBox.setMaxLines(1);
        titleBox.setPaint(titlePaint);
        // Assumes one line, so the row already has a height before its first layout.
        height = (int) titlePaint.getFontSpacing() + 2 * PADDING;
    }

    @Override
    protected int getContentHeight() {
        return height;
    }

    @Override
    protected void doLayout(int rowContentWidth) {
        // The title gets the row width less the padding on both sides. For example, a width of 320
        // with a padding of 12 leaves 296.
        titleBox.setMaxWidth(rowContentWidth - 2 * PADDING);
        titleBox.setVisibleWidth(rowContentWidth - 2 * PADDING);
        // The height is worked out again from the line count the box reports at this width, plus
        // the top and bottom padding.
        height = (int) (titleBox.computeRealLineCount() * titlePaint.getFontSpacing()) + 2 * PADDING;
    }

    @Override
    protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
        // The title is drawn inset by the padding from the row's top-left corner. A static title
        // needs no further frames.
        titleBox.paint(c, titlePaint, x + PADDING, topY + PADDING, false);
        return false;
    }

    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
        // Accessibility services get the plain title text.
        ae.getText().add(title);
    }
}
