package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlipViewTest {

    @Test
    public void swipeFlipsToTheNextPageAndReportsItsFocus() throws Exception {
        FlipView<Page> flipView = new FlipView<Page>(RuntimeEnvironment.getApplication());
        Page[] pages = {new Page(), new Page(), new Page()};
        for (Page page : pages) {
            flipView.addPage(page);
        }
        final List<FlipView.IFlipPage> focused = new ArrayList<FlipView.IFlipPage>();
        flipView.addPageFocusListener(new FlipView.IPageFocusListener() {
            @Override
            public void pageFocusChanged(FlipView.IFlipPage flipPage) {
                focused.add(flipPage);
            }
        });
        flipView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        flipView.layout(0, 0, 480, 800);

        flipView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0));
        flipView.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 250, 400, 0));
        flipView.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 400, 0));
        assertSame(pages[1], focused.get(focused.size() - 1));

        Thread.sleep(600);
        flipView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertEquals(-480f, flipView.getCurrentXOffset(), 0f);
        assertSame(pages[1], flipView.getCurrentlyCenteredPage());
    }

    static class Page extends AScrollPage {
        @Override
        protected boolean paint(android.graphics.Canvas c, int xOffset, float yOffset) {
            return false;
        }

        @Override
        protected int getCurrentContentHeight() {
            return 0;
        }

        @Override
        protected void handleTouchDown(float x, float y) {
        }

        @Override
        protected void handleTouchUp(float x, float y) {
        }

        @Override
        protected void handleClick(float x, float y) {
        }

        @Override
        public int handleTrackBallInput(MotionEvent event) {
            return 0;
        }

        @Override
        public void handleDragableEntered(FlipView.IDragable toDrag, int x, int y) {
        }

        @Override
        public boolean acceptsDragable(FlipView.IDragable toDrag) {
            return false;
        }

        @Override
        public boolean isOpaque() {
            return true;
        }

        @Override
        public void cleanUp() {
        }
    }
}
