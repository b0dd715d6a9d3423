/*
 * Renders a content block's description as wrapped text through a TickerTextView. The text is
 * limited to three lines in list snippets and has no line limit on the detail screen. Layout is
 * lazy: changes mark the renderer dirty, and both getContentHeight and paintContent first call
 * recomputeContent, which re-measures and caches the height. The two paints are static, created by
 * the first instance and shared by all.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.shared.events.TextDominatedContentBlock;

public class TextDominatedRenderer extends AContentBlockRenderer {
    private static final int SNIPPET_MAX_LINES         = 3;

    private TickerTextView   textView;
    /**
     * Pixel height from the last recomputeContent; it stays 0 until the first measurement.
     */
    private int              heightCache               = 0;

    private static Paint     snippetTextPaint;
    private static Paint     normalTextPaint;

    public TextDominatedRenderer(TextDominatedContentBlock contentBlock, boolean snippetMode) {
        super(contentBlock, snippetMode);

        if (snippetTextPaint == null) {
            snippetTextPaint = new Paint();
            snippetTextPaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
            snippetTextPaint.setColor(PluginColors.listscreen_Preview);
            snippetTextPaint.setAntiAlias(true);

            normalTextPaint = new Paint();
            normalTextPaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);
            normalTextPaint.setColor(PluginColors.detailpage_Content);
            normalTextPaint.setAntiAlias(true);
        }

        textView = new TickerTextView(contentBlock.getDescription());
        textView.setPaint(snippetMode ? snippetTextPaint : normalTextPaint);
        if (snippetMode) {
            textView.setMaxLines(SNIPPET_MAX_LINES);// for snippets, we show only a fixed
                                                    // number of lines.
        }

    }

    @Override
    public int getContentHeight() {
        if (isDirty()) {
            // Recomputing here as well as in paintContent means a height asked for before the
            // first paint is already correct.
            recomputeContent();
        }
        return heightCache;
    }

    @Override
    protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
        if (isDirty()) {
            recomputeContent();
        }
        // textView is null after cleanUp, so painting then draws nothing.
        if (textView != null) {
            if (isInSnippetMode()) {
                snippetTextPaint.setAntiAlias(!quickMode);
                textView.paint(c, snippetTextPaint, xPos, yPos, false);
            } else {
                normalTextPaint.setAntiAlias(!quickMode);
                textView.paint(c, normalTextPaint, xPos, yPos, false);
            }
        }
        return false;
    }

    private void recomputeContent() {
        // After cleanUp there is no text view to measure; the last height stays.
        if (textView == null) return;
        int maxWidth = getContentMaxWidth();
        // Sets the width, turns ticking off and reloads the description before counting lines, so
        // the count matches the current width and text. Height is lines times font spacing, e.g. 4
        // lines at 18 px spacing give 72.
        textView.setMaxWidth(maxWidth);
        textView.setVisibleWidth(maxWidth - 5);
        textView.allowTicking(false);
        textView.setText(((TextDominatedContentBlock) getContentBlock()).getDescription());
        Paint paint = isInSnippetMode() ? snippetTextPaint : normalTextPaint;
        heightCache = (int) (textView.computeRealLineCount() * paint.getFontSpacing());
        setDirty(false);
    }

    @Override
    protected void doEnlarge(int height) {
        TickerTextView textViewCopy = textView;
        if (textViewCopy != null) {
            // The line limit comes from the current height plus the extra height; setting the
            // dirty flag makes the next height or paint call re-measure.
            textView.setMaxLines(isInSnippetMode() ? snippetTextPaint : normalTextPaint, getHeight() + height);
            setDirty(true);
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        textView = null;
    }

}
