/*
 * The last row of a list that can load more: a loading icon and text. The first time it is
 * painted after construction or resetWithNewTag, it tells its handler (on the UI thread), which
 * then loads the elements belonging to the row's tag. cleanUp releases the icon; reinit revives the
 * row for another use.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class LoadingMoreRow extends ADynamicListRow {

    public interface IFirstTimeShownHandler {
        void handleFirstDisplay(LoadingMoreRow shownRow);
    }

    private final boolean animated;
    private final String text;
    private final Paint textPaint = new Paint();
    private final Rect iconRect = new Rect();
    private LoadingIcon loadingIcon;
    private IFirstTimeShownHandler firstShownHandler;
    private Object tag;
    private boolean shownReported = false;

    /**
     * @param animated whether the loading icon turns
     */
    public LoadingMoreRow(Context c, boolean animated) {
        this.animated = animated;
        text = ResourceTranslator.getString(c, "loading");
        textPaint.setAntiAlias(true);
        textPaint.setColor(PluginColors.listscreen_Snippet);
        textPaint.setTextSize(ResourceTranslator.getDimension(c, "result_list_headline_text_size"));
        reinit(c);
    }

    public void setFirstShownHandler(IFirstTimeShownHandler handler) {
        firstShownHandler = handler;
    }

    /**
     * Makes the row report its next first display again, for the given tag.
     */
    public void resetWithNewTag(Object nuTag) {
        tag = nuTag;
        shownReported = false;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Gives a cleaned-up row a new icon so it can be shown again.
     */
    public void reinit(Context c) {
        if (loadingIcon == null || cleanedUp) {
            loadingIcon = new LoadingIcon(c);
            loadingIcon.setActive(animated);
            cleanedUp = false;
        }
    }

    @Override
    protected int getContentHeight() {
        return PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT;
    }

    @Override
    protected void doLayout(int rowContentWidth) {
    }

    @Override
    protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
        if (!shownReported) {
            shownReported = true;
            final IFirstTimeShownHandler handler = firstShownHandler;
            if (handler != null && containerList != null) {
                containerList.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.handleFirstDisplay(LoadingMoreRow.this);
                    }
                });
            }
        }
        int height = getContentHeight();
        iconRect.set(x, topY, x + height, topY + height);
        loadingIcon.paintYourself(c, iconRect);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        c.drawText(text, x + height, topY + (height - fm.ascent - fm.descent) / 2, textPaint);
        return loadingIcon.isActive();
    }

    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
        ae.getText().add(text);
    }

    @Override
    protected void doCleanUp() {
        loadingIcon.cleanUp();
    }
}
