/*
 * A vertical page-flipping Android view that shows pages from a factory below an optional header
 * drawable, and moves between them by fling, volume keys, or pulling past a child page's scroll
 * edge. Only three pages are held at once in pageCache (previous, current, next). Changing the
 * index shifts that cache and asks the factory for the empty slots, and the middle slot becomes
 * the focus page that receives touch, key and trackball input. currentYOffset is the scroll
 * position in pixels (pageIndex times view height) and is animated by flipInterpolator.
 * childOverscrollValueY holds the pull distance reported through handleOverscrollEvent and is
 * animated back to zero by navigationInterpolator. Each onDraw frame advances both animations and
 * posts another invalidate while either runs, so the pull-to-navigate widgets must be set before
 * the page count or index changes, since setNavigationPossibilities dereferences both.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.PullToNavigate;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.IOverscrollListener;
import com.valtevo.me.client_modules.android.widgets.IPullToNavigateListener;
import com.valtevo.me.client_modules.android.widgets.IVFlipPageFactory;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.android.widgets.ViewDrawable;

import java.util.ArrayList;

/**
 * Children report overscroll and invalidation through the implemented listener interfaces, and all
 * pages are drawn by this view's onDraw.
 */
public class VerticalFlipView extends View implements IFlipPageHostBase, IOverscrollListener, IInvalidationListener {
    /**
     * Flip times are in nanoseconds because they are compared with System.nanoTime(); 500 *
     * 1000000 ns is 500 ms and still fits in an int.
     */
    private static final long FLIP_TIME = 500 * 1000000; // 500 millis
    /**
     * Used when a pull triggers navigation, so the pull widget retracts in 50 ms while the page
     * flip itself runs for the full FLIP_TIME.
     */
    private static final long FLIP_OVERSCROLL_SNAP_BACK_TIME = 50 * 1000000;
    @SuppressWarnings("unused")
    private static final int SNAP_WIDTH = (int) (50 * GuiSettings.SIZE_MULTIPLICATOR);
    /**
     * A released pull must exceed this many pixels to navigate; it is also the divisor of the pull
     * factor, so a pull of exactly this distance gives a factor of 1.0.
     */
    private static final int SNAP_TO_NAVIGATE_DISTANCE = GuiSettings.getDDP(80);
    /**
     * When true, pulling toward a side with no page behind it moves only half the finger distance.
     */
    private static boolean OVERSCROLLING_SLOWED_DOWN = PluginOptions.SLOWED_DOWN_OVERSCROLLING;

    /**
     * the offset in y
     * <p/>
     * this is the very high level y-offset of the page of choice (a integral multiple of screen-height)
     */
    private float currentYOffset = 0;
    /**
     * the time the current touch-drag action started
     */
    private long touchStartTime = 0;
    /**
     * the point where the touch-drag action started
     */
    private PointF touchStart = new PointF();
    /**
     * the offset where the touch-drag action started
     */
    private float touchStartOffsetY = 0;

    @SuppressWarnings("unused")
    private int touchStartPageIndex = 0;


    /**
     * handles the "soft"-flipping animation
     */
    private Interpolators.Interpolator flipInterpolator = null;
    /**
     * handles the "soft"-overscrolling animation/snap back
     */
    private Interpolators.Interpolator navigationInterpolator = null;

    private int lastPaintPages = 999;

    private int lastPaintFocusedPage = -5;

    /**
     * status whether the header should be displayed
     */
    private boolean showHeader = true;

    /**
     * the currently visible header, if set and showHeader is true.
     */
    private IHeader header;

    /**
     * events are dispatched to this page, and only to this page
     */
    private IVFlipPage focusPage;

    /**
     * onSizeChanged reads its old bounds width to detect width changes and then resizes it to the
     * whole view; after cleanUp sets it to null, drawing and resizing skip it.
     */
    private IDrawable background = new ColorDrawable(Color.WHITE);
    private boolean showPageIndicator = true;
    private boolean flippingEnabled = true;
    /**
     * Every access synchronizes on the list itself, so listeners can be added or removed from
     * another thread without corrupting it during notification.
     */
    private ArrayList<IPageFocusListener> pageFocusListeners = new ArrayList<>();
    /**
     * The Y offset of the view if over-scrolling was applied. 0 if no over-scrolling is applied.
     */
    private int childOverscrollValueY = 0;
    private boolean overScrollingPageHeaders = false;
    private boolean overScrollingHeader = false;
    private boolean handlingOverscroll = false;

    /**
     * Moves NONE to STARTED on the first move event, STARTED to DETECTED_DIRECTION once the finger
     * has moved, and back to NONE on reversal or release.
     */
    private OverscrollState overscrollState = OverscrollState.NONE;
    /**
     * Stored in view coordinates, i.e. the child's y plus header height plus the overscroll offset
     * at that moment.
     */
    private int overscrollStartY;

    private OverscrollDirection overscrollDirection;
    private ViewDrawable headerDrawable;
    /**
     * The number of pages that have to displayed
     */
    private int pageCount = 0;
    /**
     * Index of the current page.
     */
    private int pageIndex = -1;

    /**
     * Internal cache of the displayed pages. First item is the page above, the second item is the current page, the
     * third item is the page below.
     */
    private IVFlipPage[] pageCache = new IVFlipPage[3];

    /**
     * The drawn pages come from pageCache, not from this list; the list is walked in cleanUp and
     * emptied by removeAllPages.
     */
    private ArrayList<IVFlipPage> pages = new ArrayList<>(2);

    /**
     * The factory that provides the pages.
     */
    private IVFlipPageFactory pageFactory;

    private Drawable bottomShadow;
    /**
     * Set in onDraw before the background is drawn, because drawBackground places the shadow at
     * this position.
     */
    private int tmpPageTop;

    private Paint pageIndicatorPaint = new Paint();
    private Paint pageIndicatorPaintCurrent = new Paint();

    /**
     * Drawn at the top while the user drags down, registered for NavigationDirection.UP, and
     * enabled by canNavigateUp.
     */
    private INavigationPullable pullToNavigateWidgetDown;
    /**
     * Drawn at the bottom while the user drags up, registered for NavigationDirection.DOWN, and
     * enabled by canNavigateDown.
     */
    private INavigationPullable pullToNavigateWidgetUp;
    private boolean stillSnapped;

    public VerticalFlipView(Context context) {
        super(context);
        setEnabled(true);
        /*
           For sending the KeyEvents to this view
         */
        setFocusable(true);
        setFocusableInTouchMode(true);
        bringToFront();
        setBackgroundDrawable(null);

        // The shadow fades top to bottom from the deep shadow colour to the same RGB with zero
        // alpha.
        final int shadowColor = PluginColors.shadowColorDeep;
        final int[] shadowColors =
                new int[]{shadowColor, Color.argb(0, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor))};
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
    }

    /**
     * Requests pages from our factory
     */
    private void requestPages() {
        // Only empty slots are requested, so calling this on every onDraw costs a factory call
        // only after a cache shift left gaps.
        if (pageFactory != null && pageCount > 0) {
            // The previous page is loaded only when the current page is neither first nor last;
            // with pageCount 3 and pageIndex 2, slot 0 stays empty.
            if (pageCache[0] == null && pageIndex > 0 && pageIndex < pageCount - 1) {
                pageCache[0] = pageFactory.getPage(pageIndex - 1);
            }

            if (pageCache[1] == null) {
                // Requested whenever a factory and pages exist, so pageIndex must already be in
                // range; setPageCount clamps it to 0..pageCount-1.
                pageCache[1] = pageFactory.getPage(pageIndex);
            }

            // Only when a next page exists: with pageCount 5 and pageIndex 4, slot 2 stays null.
            if (pageCache[2] == null && pageIndex >= 0 && pageIndex < pageCount - 1) {
                pageCache[2] = pageFactory.getPage(pageIndex + 1);
            }
        }
    }

    public void setBackground(IDrawable drawable) {
        background = drawable;
    }

    public void setPagIndicatorColors(int currentPageIndicator, int pageIndicators) {
        pageIndicatorPaintCurrent.setColor(currentPageIndicator);
        pageIndicatorPaint.setColor(pageIndicators);
    }

    /**
     * sets the number of the total pages, and updates the current page index too.
     *
     * @param pageCount the number of the total pages
     */
    public void setPageCount(int pageCount) {
        // The index is clamped into the new range. An index beyond the end moves to the last page,
        // and -1 (the initial value) moves to 0, even when pageCount is 0. Both of these go
        // through setPageIndexImmediatly, which moves currentYOffset to the clamped page.
        final int oldPagecount = this.pageCount;

        this.pageCount = pageCount;
        if (pageIndex > this.pageCount - 1) {
            setPageIndexImmediatly(this.pageCount - 1);
        } else if (pageIndex < 0) {
            setPageIndexImmediatly(0);
        } else {
            // The index is unchanged here, so setPageIndexBasic does nothing; this call still
            // recomputes currentYOffset. The explicit setNavigationPossibilities refreshes the
            // pull widgets for the new count, which setPageIndexBasic only does on an index
            // change.
            setPageIndexImmediatly(pageIndex);
            setNavigationPossibilities();
        }
        if (oldPagecount != pageCount) {
            pageCountChanged();
        }
    }

    /**
     * Jumps without animation: the index and cache are updated, then currentYOffset is set
     * directly to pageIndex times height.
     */
    public void setPageIndexImmediatly(int pageIndex) {
        setPageIndexBasic(pageIndex);
        calculateYOffset();

        postInvalidate();
    }

    private void calculateYOffset() {
        // Index 2 in an 800 px tall view gives 1600; before layout the height is 0, so the offset
        // stays 0 until onSizeChanged recomputes it.
        currentYOffset = pageIndex * getHeight();
    }

    /**
     * currentYOffset is left where it is, so a flip interpolator started afterwards animates from
     * the old position to the new page's offset.
     */
    public void setPageIndex(int pageIndex) {
        setPageIndexBasic(pageIndex);

        postInvalidate();
    }

    /**
     * Keeps pageCache aligned to the new index so that slot 1 is always the current page. Cached
     * pages are reused where they are still neighbours, and only the other slots are refetched.
     */
    protected void setPageIndexBasic(int newPageIndex) {
        /*
         * check whether the pageindex changed at all
         */
        if (newPageIndex != pageIndex) {
            int delta = newPageIndex - pageIndex;
            int invalidateRangeStart = 0;
            int invalidateRangeEnd = 0;

            // The cache holds three pages, so a jump of more than two keeps nothing and every slot
            // is cleared.
            if (delta > 2 || delta < -2) {
                invalidateRangeStart = 0;
                invalidateRangeEnd = pageCache.length;
            } else {

                /*
                     * shift all previously cached pages in the opposite direction of the change
                     */
                System.arraycopy(pageCache, Math.max(0, delta), pageCache, Math.max(0, -delta), pageCache.length -
                        Math.abs(delta));

                // For delta +1, the arraycopy turns [prev, cur, next] into [cur, next, next], then
                // slot 2 is cleared. For -1 it gives [prev, prev, cur] and slot 0 is cleared. For
                // +2 it gives [next, cur, next] and slots 1 and 2 are cleared.
                if (delta < 0) {
                    invalidateRangeStart = 0;
                    invalidateRangeEnd = -delta;
                } else {
                    invalidateRangeStart = pageCache.length - (delta);
                    invalidateRangeEnd = pageCache.length;
                }
            }

            // The cleared slots no longer hold a neighbour of the new index, and requestPages
            // refills them.
            for (int j = invalidateRangeStart; j < invalidateRangeEnd; j++) {
                pageCache[j] = null;
            }

            // Stored before requestPages runs, because requestPages computes the factory indices
            // from pageIndex.
            pageIndex = newPageIndex;
            setNavigationPossibilities();
            requestPages();

            // Focus moves and listeners are notified only if the factory supplied a current page;
            // otherwise the previous focusPage stays.
            if (pageCache[1] != null) {
                focusPage = pageCache[1];
                notifyPageFocusChanged();
            }
        }
    }

    private void setNavigationPossibilities() {
        pullToNavigateWidgetDown.setCanNavigate(canNavigateUp());
        pullToNavigateWidgetUp.setCanNavigate(canNavigateDown());
    }

    /**
     * Both navigation checks need at least two pages; a single page can be navigated neither way.
     */
    private boolean canNavigateDown() {
        return pageCount > 1 && pageIndex < pageCount - 1;
    }

    private boolean canNavigateUp() {
        return pageCount > 1 && pageIndex > 0;
    }

    private void notifyPageFocusChanged() {
        if (focusPage != null) {
            synchronized (pageFocusListeners) {
                // Iterates from the end under the lock, so a listener that removes itself during
                // its callback does not shift an entry that is still to be visited. The lock is
                // reentrant, so such a removal on the same thread does not block.
                for (int k = pageFocusListeners.size() - 1; k >= 0; k--) {
                    pageFocusListeners.get(k).pageFocusChanged(focusPage);
                }
            }
        }

    }

    public int getPageIndex() {
        return pageIndex;
    }

    private boolean inUiThread() {
        // The view is on the UI thread exactly when the current thread is the main looper's
        // thread.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    @SuppressWarnings("unused")
    private void pageCountChanged() {
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // The event is forwarded to the focus page, and the method always returns true, so the
        // trackball event counts as consumed even when no page has focus.
        if (focusPage != null) {
            focusPage.handleTrackBallInput(event);
            if (flipInterpolator != null && System.nanoTime() < flipInterpolator.getEndX()) {
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Volume keys always flip and are consumed; other keys go to the focus page.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AqLog.e(this, "VOL?UP -> flipping up!");
            flipToPageUp();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AqLog.e(this, "VOL_DOWN -> flipping down!");
            flipToPageDown();
        } else {
            // If there is no focus page, or the page answers with a value below -2, false is
            // returned so Android keeps dispatching the key.
            if (focusPage == null || focusPage.handleKeyInput(keyCode, event) < -2) {
                consumed = false;
            }
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retval = true;
        // While a flip animates, touches are refused; returning false for ACTION_DOWN means the
        // rest of that gesture is not delivered to this view.
        if (isFlipping()) {
            retval = false;
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                stillSnapped = true;

                // simple touch starts
                touchStartTime = System.currentTimeMillis();
                touchStart.x = event.getX();
                touchStart.y = event.getY();
                // The offset at touch start is recorded together with the start time and point
                // used for the fling test on release.
                touchStartOffsetY = currentYOffset;
                flipInterpolator = null;

                // Every action is first forwarded to the current page, translated into page
                // coordinates.
                handDownMotionEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                handDownMotionEvent(event);
            } else {
                handDownMotionEvent(event);

                // Only gestures that started below the header can fling. Velocity is pixels per
                // second: 300 px in 250 ms gives 300 / 0.25 = 1200, above 800, so the view flips.
                // A zero timeDelta divides by 0f, so any movement gives Infinity and flips, while
                // no movement gives NaN and does not.
                if (touchStart.y > getHeaderHeight()) {
                    // fling?
                    long timeDelta = System.currentTimeMillis() - touchStartTime;

                    if (Math.abs(event.getY() - touchStart.y) / (timeDelta / 1000f) > 800
                            && flipInterpolator == null) {
                        // A release whose Y is greater than the start Y flips to the page
                        // above; otherwise the view flips to the page below.
                        if (event.getY() > touchStart.y) {
                            flipToPageUp();
                        } else {
                            flipToPageDown();
                        }
                    }
                }
                // The repaint after release also shows a flip started just above.
                postInvalidate();
            }
        }

        return retval;
    }

    /**
     * returns whether flipping is currently in progess.
     *
     * @return true iff flipping is in progress.
     */
    protected boolean isFlipping() {
        // A flip is in progress exactly while flipInterpolator is set; onDraw clears it once the
        // end time passes.
        return flipInterpolator != null;
    }

    /**
     * Returns the amount of over scrolling that should be applied at the top of the view for the detail screens.
     */
    private int getOverscrollingOffsetTop() {
        // Only positive (downward) pull shifts the pages, and only when detail-screen navigation
        // is allowed.
        if (PluginOptions.ALLOW_DETAIL_SCREEN_EVENT_NAVIGATION && childOverscrollValueY > 0) {
            return childOverscrollValueY;
        } else {
            return 0;
        }
    }

    /**
     * Returns the amount of over scrolling that should be applied to the view for the detail screens.
     */
    private int getOverscrollingOffset() {
        // Signed result: a pull of +40 gives 40 and a pull of -40 gives -40. Both give 0 when the
        // option is off.
        if (childOverscrollValueY >= 0) {
            return getOverscrollingOffsetTop();
        } else {
            return -getOverscrollingOffsetBottom();
        }
    }

    /**
     * Returns the amount of over scrolling that should be applied at the bottom of the view for the detail screens.
     */
    private int getOverscrollingOffsetBottom() {
        if (PluginOptions.ALLOW_DETAIL_SCREEN_EVENT_NAVIGATION && childOverscrollValueY < 0) {
            return -childOverscrollValueY;
        } else {
            return 0;
        }
    }

    /**
     * Is 0 without a header drawable, so the touch checks against the header then always treat
     * touches as page touches.
     */
    private int getHeaderHeight() {
        int result = 0;
        if (headerDrawable != null) {
            result = headerDrawable.getHeight();
        }
        return result;
    }

    private void snapToCenteredPage() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        int oldwidth = w;
        if (background != null) {
            final Rect bounds = background.getBounds();
            oldwidth = bounds.width();
        }

        // if the width changed (> 0), redo everything
        if (background != null && w != oldwidth && oldwidth > 0) {
            setPageIndexImmediatly(pageIndex);
            postInvalidate();
        }
        // The offset is pageIndex times height, so any height change must move it; otherwise the
        // current page would be drawn off-centre.
        if (h != oldh) {
            // move the y Offset to place
            calculateYOffset();
            postInvalidate();
        }
        // Every cached page is told the old and new sizes, in that order.
        for (int i = pageCache.length - 1; i >= 0; i--) {
            final IVFlipPage page = pageCache[i];
            if (page != null) {
                page.sizeChanged(oldw, oldh, w, h);
            }
        }

        if (background != null) {
            background.setBounds(0, 0, w, h);
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void handDownMotionEvent(MotionEvent me) {
        // Focus is reset to the current cache slot on every touch without notifying the listeners.
        focusPage = pageCache[1];
        if (touchStart.y < getHeaderHeight()) {
            return;
        }
        if (focusPage != null) {
            // A copy is shifted instead of the original, which Android still uses after this call,
            // and recycle releases the copy. A touch at y 250 with a 100 px header and 30 px
            // overscroll reaches the page at 120.
            MotionEvent event = MotionEvent.obtain(me);
            event.setLocation(event.getX(), event.getY() - getHeaderHeight() - getOverscrollingOffset());
            if (focusPage.handleTouchEvent(event)) {
                snapToCenteredPage();
                postInvalidate();
            }
            event.recycle();
        }
    }

    /**
     * Draws the background, the header, up to three pages positioned from currentYOffset, and the
     * pull widgets, then advances any running animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        requestPages();

        final int width = getWidth();
        // The page height is the view height minus the header, and it is the height every page's
        // bounds are given below.
        final int pageHeight = getPageHeight();
        final int height = getHeight();
        // now add the current page's offset
        int nowYOffset = -((int) currentYOffset + height);

        final int overscrollingOffsetTop = getOverscrollingOffsetTop();
        final int overscrollingOffsetBottom = getOverscrollingOffsetBottom();

        // The header is sized to the whole view whenever its width differs from the view, but it
        // is clipped to its own height when drawn.
        if (headerDrawable != null && headerDrawable.getBounds().width() != getWidth()) {
            headerDrawable.setBounds(0, 0, getWidth(), getHeight());
        }

        int headerTop = 0;
        int headerBottom = headerTop + getHeaderHeight();

        // Must be computed before drawBackground, which reads it to place the shadow.
        tmpPageTop = getPageTop();

        if (background != null) {
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // clipRect returns false for an empty clip, and the drawing is then skipped.
            if (canvas.clipRect(0, 0, width, height)) {
                drawBackground(canvas);
            }
            canvas.restore();
        }

        {
            canvas.save();
            // The header is clipped to the band from 0 to its height, so it never paints over the
            // pages.
            if (headerDrawable != null && canvas.clipRect(0, headerTop, width, headerBottom)) {
                canvas.translate(0, headerTop);
                headerDrawable.paint(canvas, 0, 0, false);
            }
            canvas.restore();
        }

        // After this and each loop step, slot i's top is (pageIndex - 1 + i) * height -
        // currentYOffset. When flipping from page 2 to 3 in an 800 px view, the index is already 3
        // while the offset starts at 1600. Slot 0 (page 2) sits at 0 and slot 1 at 800, so drawing
        // stops there. At offset 2000 they sit at -400 and 400.
        nowYOffset += ((pageIndex - 1) * height);

        for (int i = 0; i < 3; i++) {
            // pagecache is 0.. pageindex-1, pageindex, pageindex+1
            nowYOffset += height;

            // The slot lies wholly above the view, so it is skipped and the next slot is tried.
            if (nowYOffset + height <= 0) {
                continue;
            }

            // immediatly break if we are already out of the visible screen
            if (nowYOffset >= height) {
                // The slot starts at or below the view's bottom, and so do any later slots, so the
                // loop stops.
                break;
            }

            canvas.save();
            // A page is shifted down by the header and any top pull. The clip never starts above
            // the header bottom, so a page sliding up disappears under the header. A bottom pull
            // raises both the clip bottom and the page.
            int pagePaintTop = nowYOffset + headerBottom + overscrollingOffsetTop;
            int actualPageTop = Math.max(headerBottom, pagePaintTop);
            if (canvas.clipRect(0, actualPageTop, width, height - overscrollingOffsetBottom)) {
                canvas.translate(0, pagePaintTop - overscrollingOffsetBottom);
                final IVFlipPage currentPage = pageCache[i];

                if (currentPage != null) {
                    // check bounds size
                    final Rect bounds = currentPage.getBounds();
                    // The bounds are reset only when the view width or page height changed, e.g.
                    // after the header appears.
                    if (bounds.width() != width || bounds.height() != pageHeight) {
                        currentPage.setBounds(0, 0, width, pageHeight);
                    }
                    currentPage.paint(canvas, 0);
                }
            }
            canvas.restore();
        }

        canvas.save();
        // The top widget gets the band from the header bottom down by the pull distance; for a
        // negative pull the clip is empty and it is not drawn.
        if (canvas.clipRect(0, headerBottom, width, childOverscrollValueY + headerBottom)) {
            canvas.translate(0, headerBottom);
            drawPullToNavigateTop(canvas);
        }
        canvas.restore();

        canvas.save();
        // The bottom widget gets the band from height plus the (negative) pull up to the bottom;
        // for a positive pull the clip is empty.
        if (canvas.clipRect(0, getHeight() + childOverscrollValueY, width, height)) {
            canvas.translate(0, getHeight() + childOverscrollValueY);
            drawPullToNavigateBottom(canvas);
        }
        canvas.restore();

        boolean invalidate = false;

        if (flipInterpolator != null) {
            long timeNanos = System.nanoTime();

            // The flip is applied by overwriting the scroll offset, truncated to whole pixels.
            currentYOffset = (int) flipInterpolator.getValue(timeNanos);
            // This is the reciprocal of progress: 125 ms into a 500 ms flip gives 0.25 and so 4.0.
            double flingRestTime = 1.0d /
                    (((double) (timeNanos - flipInterpolator.getStartX())) /
                    ((double) (flipInterpolator.getEndX() - flipInterpolator.getStartX())));

            canvas.save();
            canvas.translate(0, headerBottom);
            drawPageIndicator(canvas, height - headerBottom, flingRestTime);
            canvas.restore();

            // if we are over, set it to 'null' so the next frame will interrompt this animated interpolation.
            if (timeNanos >= flipInterpolator.getEndX()) {
                flipInterpolator = null;
            }

            invalidate = true;
        }

        if (navigationInterpolator != null) {
            long timeNanos = System.nanoTime();

            // The pull distance is animated toward zero; the draw above already used the previous
            // frame's value.
            childOverscrollValueY = (int) navigationInterpolator.getValue(timeNanos);

            // if we are over, set it to 'null' so the next frame will interrompt this animated interpolation.
            if (timeNanos >= navigationInterpolator.getEndX()) {
                navigationInterpolator = null;
            }

            invalidate = true;
        }

        // Posting another invalidate from within onDraw is what produces the following animation
        // frames.
        if (invalidate) {
            postInvalidate();
        }

    }

    /**
     * Draws the page indicator.
     *
     * @param canvas      the canvas to draw on
     * @param footerStart the height of the view we can draw on
     * @param p           the progress value of the flipping animation
     */
    private void drawPageIndicator(Canvas canvas, int footerStart, double p) {
    }

    private int getPageIndicatorHeight() {
        return 0;
    }

    private void drawBackground(Canvas canvas) {
        // The shadow strip starts at the page top and is SHADOW_WIDTH_DEEP tall, so it falls just
        // below the header.
        background.paint(canvas, 0, 0, false);
        bottomShadow.setBounds(0, tmpPageTop, 9999, tmpPageTop + PluginLayout.SHADOW_WIDTH_DEEP);
        bottomShadow.draw(canvas);
    }

    /**
     * This draws the pull to navigate widget that is visible when dragging down.
     */
    private boolean drawPullToNavigateTop(Canvas canvas) {
        if (childOverscrollValueY != 0) {
            INavigationPullable pullableCopy = pullToNavigateWidgetDown;
            // If SNAP_TO_NAVIGATE_DISTANCE were 160 px, a pull of 80 would give 0.5; pulls past
            // the threshold give values above 1.
            final float pullFactor = Math.abs((float) childOverscrollValueY / SNAP_TO_NAVIGATE_DISTANCE);
            if (pullableCopy != null) {
                if (childOverscrollValueY > 0) {
                    // Coordinates are already translated to the header bottom, so the widget spans
                    // exactly the pulled-open gap.
                    pullableCopy.setBounds(0, 0, getWidth(), childOverscrollValueY);
                    pullableCopy.setPullFactor(pullFactor);
                    pullableCopy.paint(canvas, 0, 0, false);
                }
            }
        }
        return false;
    }

    /**
     * This draws the pull to navigate widget that is visible when dragging up.
     */
    private boolean drawPullToNavigateBottom(Canvas canvas) {
        if (childOverscrollValueY != 0) {
            INavigationPullable pullableCopy = pullToNavigateWidgetUp;
            final float pullFactor = Math.abs((float) childOverscrollValueY / SNAP_TO_NAVIGATE_DISTANCE);
            if (pullableCopy != null) {
                if (childOverscrollValueY < 0) {
                    // The height comes from getOverscrollingOffsetBottom, which is 0 when
                    // detail-screen navigation is off, unlike the top widget that uses the raw
                    // value.
                    pullableCopy.setBounds(0, 0, getWidth(), getOverscrollingOffsetBottom());
                    pullableCopy.setPullFactor(pullFactor);
                    pullableCopy.paint(canvas, 0, 0, false);
                }
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#postInvalidate()
     */
    @Override
    public void postInvalidate() {
        /*
         * for performance reasons we only want to update the page (and if we have less than 2 pages, we probably don't even
         * need it)
         */
        if (pageCount > 1) {
            // With several pages, only the area from the top down to the page bottom is redrawn;
            // the rest of the view keeps its last frame.
            super.postInvalidate(0, 0, getWidth(), getPageBottom());
        } else {
            super.postInvalidate();
        }
    }

    public int getPageWidth() {
        return getWidth();
    }

    public int getPageHeight() {
        return getHeight() - getHeaderHeight();
    }

    public int getPageTop() {
        // For a 100 px header and a 40 px downward pull, the page top is 140.
        int result = 0;
        result += getOverscrollingOffsetTop();
        result += getHeaderHeight();
        return result;
    }

    public int getPageBottom() {
        return getPageTop() + getPageHeight();
    }

    public void cleanUp() {
        // Cleans up every page in the list and the background, and drops the listeners. onDraw and
        // onSizeChanged then skip the background because it is null.
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).cleanUp();
        }
        if (background != null) {
            background.cleanUp();
        }
        synchronized (pageFocusListeners) {
            pageFocusListeners.clear();
        }
        background = null;
        pages.clear();
        focusPage = null;
    }

    @Override
    public void invalidateMe(IFlipPageBase invalidatedPage) {
        postInvalidate(0, getPageTop(), getWidth(), getPageBottom());
    }

    public void removeAllPages() {
        // Off the UI thread, the call re-posts itself, so the list is only changed on the main
        // thread.
        if (inUiThread()) {
            pages.clear();
            pageCountChanged();
        } else {
            post(new Runnable() {

                public void run() {
                    removeAllPages();
                }
            });
        }
    }

    public void invalidateMe(IVFlipPage sourcePage, final Rect rect) {
        // The rectangle is ignored; the view invalidates the same way as for the page-only
        // overload.
        invalidateMe(sourcePage);
    }

    @Override
    public void invalidateInMyCoordinates(final int left, final int top, final int right, final int bottom) {
        // Calls View.invalidate directly, bypassing the overridden postInvalidate, so the exact
        // rectangle is redrawn; like any invalidate, it must run on the UI thread.
        invalidate(left, top, right, bottom);
    }

    public void showHeader(boolean b) {
        showHeader = b;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    @Override
    public void runInUiThread(final Runnable action) {
        // View.post queues the action to run on the UI thread.
        post(action);
    }

    public void addPageFocusListener(IPageFocusListener pl) {
        synchronized (pageFocusListeners) {
            pageFocusListeners.add(pl);
        }
    }

    public void removePageFocusListener(IPageFocusListener pl) {
        synchronized (pageFocusListeners) {
            pageFocusListeners.remove(pl);
        }
    }

    public void setPullToNavigateWidget(IPullToNavigateListener.NavigationDirection navigationDirection, PullToNavigate nav) {
        // Any other direction leaves both widgets unchanged.
        switch (navigationDirection) {
            case UP:
                pullToNavigateWidgetDown = nav;
                break;
            case DOWN:
                pullToNavigateWidgetUp = nav;
                break;
        }
    }

    @Override
    public boolean handleOverscrollEvent(MotionEvent ev) {
        boolean isEventHandled = true;
        // The child's y is converted back into view coordinates by adding the header and the
        // current overscroll offset.
        int y = (int) ev.getY() + getHeaderHeight() + getOverscrollingOffset();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A down event only logs; tracking starts on the first move.
            AqLog.d(this, "action down!");
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (overscrollState == OverscrollState.NONE) {
                overscrollStartY = y;
                overscrollState = OverscrollState.STARTED;
            } else if (overscrollState == OverscrollState.STARTED) {
                // waiting for the overscrolling direction
                int delta = y - overscrollStartY;
                // Positive delta is DOWN (finger moving down); while delta is 0 the state stays
                // STARTED.
                overscrollDirection = OverscrollDirection.getDirectionByDelta(delta);
                if (!overscrollDirection.equals(OverscrollDirection.UNKNOWN)) {
                    childOverscrollValueY = delta;
                    overscrollState = OverscrollState.DETECTED_DIRECTION;
                }
            } else if (overscrollState == OverscrollState.DETECTED_DIRECTION) {
                int delta = y - overscrollStartY;
                OverscrollDirection nowDirection = OverscrollDirection.getDirectionByDelta(delta);
                if (nowDirection.equals(overscrollDirection) || nowDirection.equals(OverscrollDirection.UNKNOWN)) {
                    // Navigation goes opposite to the drag: dragging DOWN reveals the page above,
                    // so canNavigate is asked about UP. A 60 px pull with no page there shows as
                    // 30.
                    if (OVERSCROLLING_SLOWED_DOWN && !canNavigate(nowDirection.invert())) {
                        // you can't scroll into that direction; pretend you tried, but it's difficult
                        delta /= 2;
                    }
                    // A delta back at zero (UNKNOWN) keeps the state but sets the pull to 0.
                    childOverscrollValueY = delta;
                } else {
                    // There might be different directions to scroll in, so we have to let other listeners handle this event
                    // as well
                    childOverscrollValueY = 0; // snap back
                    overscrollState = OverscrollState.NONE;
                    isEventHandled = false;
                }
            }
            postInvalidate();
        } else { // on ACTION_UP
            // The drag is released: a pull beyond the threshold toward an existing page navigates,
            // and anything else animates back over FLIP_TIME.
            if (overscrollState == OverscrollState.DETECTED_DIRECTION) {
                int delta = y - overscrollStartY;
                OverscrollDirection navDirection = OverscrollDirection.invert(overscrollDirection);
                if (Math.abs(delta) > SNAP_TO_NAVIGATE_DISTANCE && canNavigate(navDirection)) {
                    overscrollNavigateTo(navDirection);
                } else {
                    overscrollSnapBack();
                }
            } else {
                // If no direction was detected, the pull is reset at once without animation.
                childOverscrollValueY = 0;
            }
            overscrollState = OverscrollState.NONE;
            // A release is always reported as not handled, so other listeners still see it.
            isEventHandled = false;
        }
        return isEventHandled;
    }

    private boolean canNavigate(OverscrollDirection navDirection) {
        // UP needs a page above, and any other direction, including UNKNOWN, needs a page below;
        // with fewer than two pages the answer is always false.
        boolean canNavigate = false;
        if (getPageCount() >= 2) {
            if (navDirection.equals(OverscrollDirection.UP)) {
                canNavigate = pageIndex > 0;
            } else {
                canNavigate = pageIndex < getPageCount() - 1;
            }
        }
        return canNavigate;
    }

    private void overscrollNavigateTo(final OverscrollDirection overscrollDirection) {
        AqLog.d(this, "Detected Oversrcoll Navigation event, direction: " + overscrollDirection);
        // The pull widget retracts quickly, and the flip starts only if none is already animating.
        overscrollSnapBack(FLIP_OVERSCROLL_SNAP_BACK_TIME);
        if (flipInterpolator == null) {
            flipToPage(overscrollDirection);
        }
    }

    private void flipToPage(final OverscrollDirection overscrollDirection) {
        if (overscrollDirection.equals(OverscrollDirection.UP)) {
            flipToPageUp();
        } else if (overscrollDirection.equals(OverscrollDirection.DOWN)) {
            flipToPageDown();
        }
    }

    /**
     * The index is changed first, which shifts the cache and focus. The interpolator then animates
     * the offset from its current value to the new page's, e.g. from 2400 to 1600 for page 3 to 2
     * in an 800 px view. This does nothing on the first page.
     */
    private void flipToPageUp() {
        if (getPageCount() >= 1 && pageIndex != 0) {
            int newPage = pageIndex - 1;
            long timeNanos = System.nanoTime();

            // set the new page index
            try {
                if (newPage < getPageCount()) {
                    // only if the index is in valid bounds!
                    if (newPage >= 0) {
                        setPageIndex(newPage);
                    }
                }
            } catch (final ArrayIndexOutOfBoundsException e) {
                // just leave the offset as it is ;-)
            }

            // set the flip interpolator and fire repaint...
            flipInterpolator = new Interpolators.HyperbelInterpolator(currentYOffset, newPage * getHeight(), timeNanos,
                    timeNanos + FLIP_TIME);
            postInvalidate();
        }
    }

    /**
     * Mirrors flipToPageUp toward the next page; this does nothing on the last page.
     */
    private void flipToPageDown() {
        if (getPageCount() >= 1 && pageIndex != pageCount - 1) {
            int newPage = pageIndex + 1;
            long timeNanos = System.nanoTime();

            // set the new page index
            try {
                if (newPage < getPageCount()) {
                    // only if the index is in valid bounds!
                    if (newPage >= 0) {
                        setPageIndex(newPage);
                    }
                }
            } catch (final ArrayIndexOutOfBoundsException e) {
                // just leave the offset as it is ;-)
            }

            // set the flip interpolator and fire repaint...
            flipInterpolator = new Interpolators.HyperbelInterpolator(currentYOffset, newPage * getHeight(), timeNanos,
                    timeNanos + FLIP_TIME);
            postInvalidate();
        }
    }

    private IVFlipPage getPageAtIndex(int index) {
        // Reads the pages list rather than the cache, so the index must be within that list's size
        // or ArrayList throws.
        return pages.get(index);
    }

    private int getPageCount() {
        return pageCount;
    }

    private void overscrollSnapBack() {
        AqLog.d(this, "Detected Oversrcoll Snap Back event");
        overscrollSnapBack(FLIP_TIME);
    }

    private void overscrollSnapBack(long time) {
        final long timeNanos = System.nanoTime();

        // animate the overscroll value back to 0
        navigationInterpolator = new Interpolators.HyperbelInterpolator(childOverscrollValueY, 0, timeNanos, timeNanos
                + time);
    }

    /**
     * Only empty cache slots are filled, so pages already cached from an earlier factory stay
     * until the index moves.
     */
    public void setPageFactory(IVFlipPageFactory pageFactory) {
        this.pageFactory = pageFactory;
        requestPages();
    }

    @Override
    public void invalidated() {
        // Routed through the overridden postInvalidate, so with several pages only the page area
        // is redrawn.
        postInvalidate();
    }

    private enum OverscrollState {
        NONE, STARTED, DETECTED_DIRECTION
    }

    private enum OverscrollDirection {
        UP, DOWN, UNKNOWN;

        public static OverscrollDirection getDirectionByDelta(int delta) {
            // +12 gives DOWN, -3 gives UP, and 0 gives UNKNOWN.
            return delta > 0 ? DOWN : (delta < 0 ? UP : UNKNOWN);
        }

        public static OverscrollDirection invert(OverscrollDirection nowDirection) {
            // UNKNOWN maps to itself, so inverting never invents a direction.
            switch (nowDirection) {
                case UP:
                    return DOWN;
                case DOWN:
                    return UP;
                default:
                    return UNKNOWN;
            }
        }

        public OverscrollDirection invert() {
            return invert(this);
        }
    }
}
