/*
 * Drives the list widgets under Robolectric. The drag test measures and lays out a host at 480 ×
 * 800, fills a DynamicListView with ten DataRows and reads the offset while it drags within the
 * range, drags past the end at half speed and waits for the snap back. The key test sends DPAD
 * keys through a row's content view, a ViewDrawable and the list host. The ticker test checks
 * TickerTextView's line breaking with a Paint whose text width is just characters times text size.
 */
package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
            // The offsets asserted below count ten rows of HEIGHT each from the first draw on,
            // which is why each row's animation is cut short before it is added.
            row.shortcutAnimation();
            list.addRowSynch(row);
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        list.onDraw(canvas, 0, 0);

        // 10 rows of 200 px in 800 px: the offset runs from 0 to -1200
        host.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 600));
        // Dragging from y 600 to y 300 moves the content up 300 px, so the offset is -300, still
        // inside the range.
        host.onTouchEvent(event(MotionEvent.ACTION_MOVE, 2000, 300));
        assertEquals(-300f, list.getCurrentYOffset(), 0f);
        // The next drag's expected value starts from -300, so this release, two seconds after the
        // move, must leave the offset where the drag put it.
        host.onTouchEvent(event(MotionEvent.ACTION_UP, 4000, 300));

        host.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5000, 700));
        // From 700 to -1000 is 1700 px: the first 900 bring -300 to the end at -1200 and the other
        // 800 count half, giving -1200 - 400 = -1600.
        host.onTouchEvent(event(MotionEvent.ACTION_MOVE, 6000, -1000));
        assertEquals("dragged past the end at half speed", -1600f, list.getCurrentYOffset(), 0f);
        host.onTouchEvent(event(MotionEvent.ACTION_UP, 7000, -1000));

        // Waits past the snap back, then draws once, so the offset is read after that frame.
        Thread.sleep(600);
        list.onDraw(canvas, 0, 0);
        assertEquals(-1200f, list.getCurrentYOffset(), 0f);
    }

    @Test
    public void keysReachTheRowsViewAndTheCenterKeyActivatesOnce() {
        Context c = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(c);
        root.setLayoutParams(new ViewGroup.LayoutParams(480, 800));
        // counts[0] counts key events seen by the two inner views; counts[1] counts row
        // activations.
        int[] counts = new int[2];
        View inRow = new View(c);
        View inDrawable = new View(c);
        // Each listener counts the event and returns true, since the count is at least 1 after the
        // increment, so the key is reported as handled.
        inRow.setOnKeyListener((v, keyCode, e) -> ++counts[0] > 0);
        inDrawable.setOnKeyListener((v, keyCode, e) -> ++counts[0] > 0);
        AViewContainerRow containerRow = new AViewContainerRow() {};
        containerRow.setContentView(inRow, root);
        ViewDrawable drawable = new ViewDrawable(root, inDrawable);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // With && the drawable gets the key up only if the row handled the key down; the count of
        // 2 then shows each inner view got its event exactly once.
        assertTrue(containerRow.onKeyDown(down.getKeyCode(), down) && drawable.onKeyUp(up.getKeyCode(), up));
        assertEquals(2, counts[0]);

        ViewListHost host = new ViewListHost(c);
        DynamicListView list = new DynamicListView(host);
        DataRow row = new DataRow(0);
        row.setRowClickListener(r -> counts[1]++);
        list.addRowSynch(row);
        host.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // Press and release both reach the host; the count of 1 requires that only one of the pair
        // activate the row.
        host.onKeyDown(down.getKeyCode(), down);
        host.onKeyUp(up.getKeyCode(), up);
        assertEquals("one press, one activation", 1, counts[1]);
    }

    /** the list's empty message is a TickerTextView */
    @Test
    public void tickerTextBreaksAtEveryLineBreakAndLaysOutAtTheDrawnSize() {
        // Measures any text as its length times the text size, so at size 10 each character is 10
        // px and the wrapping below is plain arithmetic.
        Paint paint = new Paint() {
            @Override
            public float measureText(String text) {
                return text.length() * getTextSize();
            }
        };
        paint.setTextSize(10);
        TickerTextView ticker = new TickerTextView("x \na\nb");
        ticker.setVisibleWidth(100);
        ticker.setMaxWidth(1000);
        ticker.setPaint(paint);
        // Breaks at both line feeds: "x ", "a" and "b" each fit the 100 px width, so three lines.
        assertEquals(3, ticker.computeRealLineCount());

        ticker.setText("aaa bbb");
        // Seven characters at 10 px make 70 px, within 100, so one line.
        assertEquals(1, ticker.computeRealLineCount());
        // At size 20 the same text measures 7 × 20 = 140 px, over 100, so it wraps at the space
        // into "aaa" and "bbb" of 60 px each.
        ticker.paint(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)), paint, 0, 0, false);
        assertEquals("laid out again at the size drawn, 20", 2, ticker.computeRealLineCount());

        ticker.setText(null);
        // Null text gives zero lines rather than an error.
        assertEquals(0, ticker.computeRealLineCount());
    }

    private static MotionEvent event(int action, long time, float y) {
        // Down time 0, the given event time, x fixed at 100 and no meta state; only the action,
        // time and y vary between calls.
        return MotionEvent.obtain(0, time, action, 100, y, 0);
    }
}
