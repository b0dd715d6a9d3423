/*
 * The default page header: each tab is the page title centred on the header strip, its colour
 * going from maindeck_Header to maindeck_HeaderSelected as the page becomes active; the fillers
 * are the plain strip.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.IPageHeaderFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

/**
 * Every call returns a new drawable with its own GradientDrawable from createStrip, because
 * paintStrip sets the strip's bounds on each paint.
 */
public class TextHeaderFactory implements IPageHeaderFactory {

    @Override
    public FlipHeader.AHeaderDrawable createHeader(Context owner, String pageTitle) {
        return new TextHeader(pageTitle);
    }

    @Override
    public ADrawable getHeaderFillerLeft(Context c) {
        // The left and right fillers are separate instances, so each keeps its own bounds.
        return new StripDrawable();
    }

    @Override
    public ADrawable getHeaderFillerRight(Context c) {
        return new StripDrawable();
    }

    /**
     * The bounds must be set before draw, since a GradientDrawable draws into its current bounds.
     */
    private static void paintStrip(Canvas c, GradientDrawable strip, int left, int top, int right, int bottom) {
        strip.setBounds(left, top, right, bottom);
        strip.draw(c);
    }

    /**
     * The colours of maindeck_PageIndicatorGradient run from the top to the bottom of the strip.
     */
    private static GradientDrawable createStrip() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                PluginColors.maindeck_PageIndicatorGradient);
    }

    private static class StripDrawable extends ADrawable {
        private final GradientDrawable strip = createStrip();

        @Override
        public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
            // The stored bounds are shifted by the offsets for this paint only.
            paintStrip(c, strip, bounds.left + xOffset, bounds.top + yOffset, bounds.right + xOffset,
                    bounds.bottom + yOffset);
            return false;
        }
    }

    private static class TextHeader extends FlipHeader.AHeaderDrawable {
        private final GradientDrawable strip = createStrip();
        private final Paint textPaint = new Paint();
        private final String title;

        TextHeader(String title) {
            // A null title becomes an empty string, so drawText is never given null.
            this.title = title == null ? "" : title;
            textPaint.setAntiAlias(true);
            textPaint.setFakeBoldText(true);
            textPaint.setTextSize(GuiSettings.getDDP(16));
            // With CENTER alignment the x passed to drawText is the middle of the text, which is
            // why paint uses the midpoint of left and right.
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public boolean paint(Canvas c, int xOffset, int yOffset, float active) {
            int left = bounds.left + xOffset;
            int top = bounds.top + yOffset;
            int right = bounds.right + xOffset;
            int bottom = bounds.bottom + yOffset;
            paintStrip(c, strip, left, top, right, bottom);
            // active 0 gives maindeck_Header, 1 gives maindeck_HeaderSelected, 0.5 the colour
            // halfway between; values outside 0..1 are not clamped.
            textPaint.setColor(blend(PluginColors.maindeck_Header, PluginColors.maindeck_HeaderSelected, active));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // The baseline centres the glyphs vertically, since ascent is negative: top 0, bottom
            // 40, ascent -15 and descent 4 give (40 + 15 - 4) / 2 = 25.5.
            c.drawText(title, (left + right) / 2f, (top + bottom - fm.ascent - fm.descent) / 2f, textPaint);
            return false;
        }

        /**
         * Each channel is interpolated linearly and truncated toward zero: red from 0 to 255 at f
         * 0.5 gives 127.5, stored as 127.
         */
        private static int blend(int from, int to, float f) {
            return Color.argb(
                    (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f),
                    (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                    (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                    (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
        }
    }
}
