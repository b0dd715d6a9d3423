/*
 * Records text while a view draws itself in software. of() sizes a bitmap to the view and draws
 * the view into this canvas, and every drawText and drawTextRun overload passes exactly the drawn
 * slice to keep, then draws it as usual. keep stores the text and its point in window coordinates
 * in texts and points, which stay parallel in drawing order.
 */
package com.valtevo.me.client_modules.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Draws a window's views into a bitmap and keeps each text drawn, with the point where it went. */
public class ScreenText extends Canvas {

    public final Bitmap bitmap;
    public final List<String> texts = new ArrayList<>();
    public final List<PointF> points = new ArrayList<>();

    private ScreenText(Bitmap bitmap) {
        super(bitmap);
        this.bitmap = bitmap;
    }

    public static ScreenText of(View root) {
        // createBitmap refuses a zero size, so a view not yet laid out still gets a 1×1 bitmap.
        ScreenText c = new ScreenText(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        root.draw(c);
        return c;
    }

    /** where the first text containing the given one (or the start of it, cut off with an ellipsis) was drawn, or null */
    public PointF find(String text) {
        for (int i = 0; i < texts.size(); i++) {
            String t = texts.get(i);
            // An ellipsised label matches by its prefix: "Berlin Eve…" matches "Berlin Evenings".
            // The length check keeps a lone ellipsis from matching every text.
            if (t.contains(text) || t.endsWith("\u2026") && t.length() > 1 && text.startsWith(t.substring(0, t.length() - 1))) return points.get(i);
        }
        return null;
    }

    private void keep(CharSequence text, float x, float y) {
        // Blank texts are dropped, so spaces drawn on their own neither fill the lists nor match
        // find.
        if (text.toString().trim().isEmpty()) return;
        float[] p = {x, y};
        // The canvas matrix holds the translations of the parent views, so the stored point is in
        // window pixels; y stays the baseline.
        getMatrix().mapPoints(p);
        texts.add(text.toString());
        points.add(new PointF(p[0], p[1]));
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        keep(text, x, y);
        super.drawText(text, x, y, paint);
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        // Only the range actually drawn is kept, not the whole string.
        keep(text.substring(start, end), x, y);
        super.drawText(text, start, end, x, y, paint);
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        keep(new String(text, index, count), x, y);
        super.drawText(text, index, count, x, y, paint);
    }

    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        keep(text.subSequence(start, end), x, y);
        super.drawText(text, start, end, x, y, paint);
    }

    @Override
    public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
        keep(new String(text, index, count), x, y);
        super.drawTextRun(text, index, count, contextIndex, contextCount, x, y, isRtl, paint);
    }

    @Override
    public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        keep(text.subSequence(start, end), x, y);
        super.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }
}
