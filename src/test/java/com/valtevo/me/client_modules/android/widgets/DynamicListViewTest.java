package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicListViewTest {

    @Test
    public void dragScrollsAndSnapsBackPastTheEnd() throws Exception {
        ViewListHost host = new ViewListHost(RuntimeEnvironment.getApplication());
        host.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 480, 800);
        DynamicListView list = new DynamicListView(host);
        for (int i = 0; i < 10; i++) {
            DataRow row = new DataRow(i);
            row.shortcutAnimation();
            list.addRowSynch(row);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        list.onDraw(canvas, 0, 0);

        // 10 rows of 200 px in 800 px: the offset runs from 0 to -1200
        host.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 600));
        host.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2000, 300));
        assertEquals(-300f, list.getCurrentYOffset(), 0f);
        host.onTouchEvent(event(MotionEvent.ACTION_UP, 4000, 300));

        host.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5000, 700));
        host.onTouchEvent(event(MotionEvent.ACTION_MOVE, 6000, -1000));
        assertEquals("dragged past the end at half speed", -1600f, list.getCurrentYOffset(), 0f);
        host.onTouchEvent(event(MotionEvent.ACTION_UP, 7000, -1000));

        Thread.sleep(600);
        list.onDraw(canvas, 0, 0);
        assertEquals(-1200f, list.getCurrentYOffset(), 0f);
    }

    private static MotionEvent event(int action, long time, float y) {
        return MotionEvent.obtain(0, time, action, 100, y, 0);
    }
}
