/*
 * Tests FlipView and VerticalFlipView under Robolectric with stub pages. Swipes go straight to
 * onTouchEvent; the test then sleeps past the flip and draws a frame before it checks the offset
 * and the page-focus listener. Key presses and page removal are checked on a view set as an
 * activity's content, with the main looper idled so posted work runs. The vertical view is checked
 * for clamping its page index when the page count shrinks and for turning a fast upward drag into
 * the next page. Page counts key presses and can claim a touch gesture through its owns flag.
 */
package com.valtevo.me.client_modules.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.detail_screen.PullToNavigate;
import com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlipViewTest {

    @Test
    public void swipeFlipsToTheNextPageAndReportsItsFocusUnlessThePageOwnsTheGesture() throws Exception {
        FlipView<Page> flipView = new FlipView<Page>(RuntimeEnvironment.getApplication());
        Page[] pages = {new Page(), new Page(), new Page()};
        for (Page page : pages) {
            flipView.addPage(page);
        }
        // Collects every page the view reports as focused; the test reads only the last entry.
        final List<FlipView.IFlipPage> focused = new ArrayList<FlipView.IFlipPage>();
        flipView.addPageFocusListener(new FlipView.IPageFocusListener() {
            @Override
            public void pageFocusChanged(FlipView.IFlipPage flipPage) {
                focused.add(flipPage);
            }
        });
        // Measured and laid out at 480 × 800, so one page width is 480 px, the step the offset
        // moves by per flip.
        flipView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        flipView.layout(0, 0, 480, 800);

        swipeLeftAndSettle(flipView);
        // One swipe moves one page: the second page is focused and centered, and the row sits one
        // page width to the left, at -480.
        assertSame(pages[1], focused.get(focused.size() - 1));
        assertEquals(-480f, flipView.getCurrentXOffset(), 0f);
        assertSame(pages[1], flipView.getCurrentlyCenteredPage());

        // the same swipe, taken by the page, leaves the row where it is
        pages[1].owns = true;
        swipeLeftAndSettle(flipView);
        // Focus still ends on the second page and the offset is unchanged, so the claimed swipe
        // neither flipped nor moved the row.
        assertSame(pages[1], focused.get(focused.size() - 1));
        assertEquals(-480f, flipView.getCurrentXOffset(), 0f);
    }

    /** a fast swipe from right to left, then the flip's time to end */
    private static void swipeLeftAndSettle(FlipView<Page> flipView) throws InterruptedException {
        // x goes 400, 250, 100 at 0, 50 and 100 ms: 300 px leftward in a tenth of a second, at an
        // even pace.
        flipView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 400, 0));
        flipView.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 250, 400, 0));
        flipView.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 400, 0));
        // Sleeps past the flip, then draws, so the offset is read after that frame.
        Thread.sleep(600);
        flipView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void removingPagesRedrawsAndKeysGoToACurrentPage() {
        FlipView<Page> flipView = new FlipView<Page>(RuntimeEnvironment.getApplication());
        // Set as an activity's content so it is attached to a window; this test never measures it
        // by hand.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(flipView);
        Page[] pages = {new Page(), new Page(), new Page()};
        for (Page page : pages) {
            flipView.addPage(page);
        }
        // A null KeyEvent is passed with only the key code; the key goes to the current page, the
        // first, which counts it.
        flipView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        // Runs what the key press posted to the main looper, then draws, after which the view is
        // no longer dirty.
        shadowOf(Looper.getMainLooper()).idle();
        flipView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertFalse(flipView.isDirty());
        // Removes the third page, not the current one; after the posted work runs the view is
        // dirty again, so even a page off screen asks for a redraw.
        flipView.removePage(pages[2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(flipView.isDirty());

        flipView.removeAllPages();
        Page next = new Page();
        flipView.addPage(next);
        // After all pages are removed and one is added, the key goes to the new page: it counts
        // one key, and the first page keeps the single key it got earlier.
        flipView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals(1, pages[0].keys);
        assertEquals(1, next.keys);
    }

    @Test
    public void verticalFlipViewStaysOnItsPageAndFlingsTheFingersWay() {
        VerticalFlipView flipView = new VerticalFlipView(RuntimeEnvironment.getApplication());
        // Gives the view its indicator colors and one PullToNavigate for each of UP and DOWN
        // before it is laid out.
        flipView.setPagIndicatorColors(Color.BLACK, Color.GRAY);
        for (IPullToNavigateListener.NavigationDirection d : new IPullToNavigateListener.NavigationDirection[]{
                IPullToNavigateListener.NavigationDirection.UP, IPullToNavigateListener.NavigationDirection.DOWN}) {
            flipView.setPullToNavigateWidget(d, new PullToNavigate(RuntimeEnvironment.getApplication(), d));
        }
        // Laid out without a measure; its 800 px height is the page step in the offsets below.
        flipView.layout(0, 0, 480, 800);
        flipView.setPageCount(6);
        flipView.setPageIndexImmediatly(5);
        // Shrinking to three pages while on index 5 clamps the index to the last page, 2, and the
        // offset to 2 × 800 = 1600; unlike FlipView's, this offset is positive.
        flipView.setPageCount(3);
        assertEquals(2, flipView.getPageIndex());
        assertEquals(1600f, flipView.getCurrentYOffset(), 0f);

        // a fast upward drag in a view placed 300 px below the screen's top shows the next page
        flipView.setPageIndexImmediatly(0);
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_UP, 100}}) {
            // Each event is made at its screen y (600, then 400) and shifted by -300, so getY
            // reads 300, then 100, while the raw y stays put; both move 200 px up, both at time 0.
            MotionEvent event = MotionEvent.obtain(0, 0, step[0], 100, step[1] + 300, 0);
            event.offsetLocation(0, -300);
            flipView.onTouchEvent(event);
        }
        assertEquals(1, flipView.getPageIndex());
    }

    /**
     * A page with no content, no drag targets and no-op touch handlers; it records key presses and
     * can claim touch gestures.
     */
    static class Page extends AScrollPage {
        boolean owns;
        int keys;

        @Override
        public boolean handleTouchEvent(MotionEvent me) {
            // Still passes the event to AScrollPage first, then reports it handled when owns is
            // set, whatever super returned.
            return super.handleTouchEvent(me) || owns;
        }

        @Override
        public int handleKeyInput(int keyCode, KeyEvent event) {
            keys++;
            // Counts the press and returns 0 for every key.
            return 0;
        }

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
