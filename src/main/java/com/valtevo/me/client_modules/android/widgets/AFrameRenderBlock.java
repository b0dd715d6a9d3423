/*
 * A block that draws its content inside a rounded frame. Its height comes from the content at the
 * bounds width, not from the bounds. While dirty, recomputeContent runs before the next height
 * query or paint.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

public abstract class AFrameRenderBlock extends ARenderBlock {

    protected static final int FRAME_PADDING = GuiSettings.getDDP(8);
    private static final float FRAME_RADIUS = GuiSettings.getDDP(6);

    private final Paint framePaint = new Paint();
    private final RectF frameRect = new RectF();
    private int frameColor = PluginColors.detailpage_ContentBlockFrame;
    private int selectedFrameColor = PluginColors.detailpage_ContentBlockFrameSelected;
    private volatile boolean dirty = false;

    public AFrameRenderBlock() {
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(Math.max(1, GuiSettings.getDDP(1)));
    }

    /**
     * @return the content's height at the bounds width less the frame padding
     */
    protected abstract int getContentHeight();

    protected abstract boolean paintFrameContent(Canvas c, int left, int top, int right, boolean pressed);

    public void setFrameColor(int nuFrameColor, int nuSelectedFrameColor) {
        frameColor = nuFrameColor;
        selectedFrameColor = nuSelectedFrameColor;
    }

    public void setDirty(boolean nuDirty) {
        dirty = nuDirty;
    }

    /**
     * Brings the content up to date; runs while dirty, before the next height query or paint.
     */
    protected void recomputeContent() {
    }

    private void recomputeIfDirty() {
        if (dirty) {
            dirty = false;
            recomputeContent();
        }
    }

    @Override
    public int getHeight() {
        recomputeIfDirty();
        return getContentHeight() + 2 * FRAME_PADDING;
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        recomputeIfDirty();
        return super.paint(c, xOffset, yOffset, quickMode);
    }

    @Override
    protected boolean paintContent(Canvas c, int left, int top, int right, boolean pressed) {
        framePaint.setColor(pressed ? selectedFrameColor : frameColor);
        float inset = framePaint.getStrokeWidth() / 2;
        frameRect.set(left + inset, top + inset, right - inset, top + getHeight() - inset);
        c.drawRoundRect(frameRect, FRAME_RADIUS, FRAME_RADIUS, framePaint);
        return paintFrameContent(c, left + FRAME_PADDING, top + FRAME_PADDING, right - FRAME_PADDING,
                pressed);
    }
}
