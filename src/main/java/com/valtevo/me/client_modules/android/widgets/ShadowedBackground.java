/*
 * The default page and list background: the background colour with a light shadow falling from
 * the top edge of its bounds.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

/**
 * The false return is the same one the other non-animated painters in these files give; this
 * background has nothing that changes between frames.
 */
public class ShadowedBackground extends ADrawable implements IDrawable {

    private final Paint paint = new Paint();
    private final GradientDrawable shadow;

    public ShadowedBackground() {
        paint.setColor(PluginColors.background);
        int sc = PluginColors.shadowColorLight;
        // The shadow runs from shadowColorLight to the same colour at alpha 0, so it fades into
        // whatever lies under it (here the background rectangle) rather than into a fixed colour.
        shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                sc, Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc))});
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        // The offsets only shift the stored bounds for this paint; the bounds themselves stay
        // unchanged.
        int left = bounds.left + xOffset;
        int top = bounds.top + yOffset;
        int right = bounds.right + xOffset;
        c.drawRect(left, top, right, bounds.bottom + yOffset, paint);
        // The shadow is always SHADOW_WIDTH_LIGHT tall, whatever the bounds height, and is drawn
        // after the rectangle so the rectangle cannot cover it.
        shadow.setBounds(left, top, right, top + PluginLayout.SHADOW_WIDTH_LIGHT);
        shadow.draw(c);
        return false;
    }
}
