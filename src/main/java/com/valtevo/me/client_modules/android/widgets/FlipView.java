/*
 * Shows a horizontal row of pages, each one view width wide, with a shared header on top and a
 * page indicator at the bottom. One horizontal offset, currentXOffset, places every page. Touch
 * drags change it directly, while keys, trackball, swipes, snaps and drag hand-offs start a
 * time-based interpolator that onDraw advances each frame, posting redraws until it ends. Input
 * goes to the focused page in page-local coordinates, and a page that consumes a touch locks input
 * to itself until the finger lifts. Page list changes run on the main thread, calls from other
 * threads are posted there, and focus changes are broadcast to registered listeners.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Utilities;

import java.util.ArrayList;

/**
 * T is the stored page type; the view is also the IFlipPageHost that pages ask for their area and
 * for redraws.
 */
public class FlipView<T extends FlipView.IFlipPage>
        extends View
        implements IFlipPageHost {
    /**
     * Horizontal distance, in scaled pixels, a finger must travel before a drag starts moving the
     * pages; below it the gesture stays snapped and events go only to the page.
     */
    private static final int SNAP_WIDTH = (int) (50 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PAGE_INDICATOR_HEIGHT = (int) (11 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PAGE_INDICATOR_RADIUS = (int) (4 * GuiSettings.SIZE_MULTIPLICATOR);
    private static final int PAGE_INDICATOR_DISTANCE = (int) (30 * GuiSettings.SIZE_MULTIPLICATOR);
    /**
     * Flip animation length in nanoseconds, added to System.nanoTime() to get the interpolator's
     * end time.
     */
    private static final long FLIP_TIME = 500000000;
    /**
     * Read once at class load; when true, drags that would overscroll move at half finger speed.
     */
    private static boolean OVERSCROLLING_SLOWED_DOWN = PluginOptions.SLOWED_DOWN_OVERSCROLLING;
    /**
     * Shift of the page row: page i starts at currentXOffset + i * width, so page 2 is centered at
     * -2 * width; it is positive or below -(size - 1) * width only while overscrolled.
     */
    private float currentXOffset = 0.f;
    private long touchStartTime = 0;
    private PointF touchStart = new PointF();
    private float touchStartOffsetX = 0;
    private int touchStartPageIndex = 0;
    private IFlipPage focusPage;
    private FlipHeader flipHeader = new FlipHeader(this);
    private float headerWidthPercentage;
    private Interpolators.Interpolator flipInterpolator = null;
    /**
     * This field and lastPaintFocusedPage hold what the built-in indicator last drew;
     * pageIndicatorStillValid compares against them, and their start values normally mismatch the
     * first real state so the first redraw covers the indicator.
     */
    private int lastPaintPages = 999;
    private int lastPaintFocusedPage = -5;
    private boolean showHeader = true;
    private IDrawable background = new ColorDrawable(Color.WHITE);
    private boolean showPageIndicator = true;
    private boolean flippingEnabled = true;
    /**
     * Cached result of getPageHeight; -1 marks it stale. It is reset on page count and size
     * changes because header and indicator only take space with more than one page.
     */
    private int cashedHeight = -1;
    private ArrayList<IPageFocusListener> pageFocusListeners = new ArrayList<IPageFocusListener>();
    private IFlipPageIndicator customPagesIndicator;
    private boolean shouldHandDownEventsWhilePaging = true;

    private ArrayList<T> pages = new ArrayList<T>(2);
    /**
     * Set when the focused page reports it consumed a touch; blocks page dragging for the rest of
     * the gesture.
     */
    private boolean inputLockedToPage;
    /**
     * True from ACTION_DOWN until the finger first moves SNAP_WIDTH horizontally; it never returns
     * to true within a gesture.
     */
    private boolean stillSnapped;
    /**
     * Header height taken at the start of onDraw so drawBackground can place the shadow below the
     * header.
     */
    private int tmpHeaderHeight;
    private Drawable pageIndicatorBackground;
    private Paint pageIndicatorPaint;
    private Paint pageIndicatorPaintCurrent;
    private Drawable bottomShadow;

    public FlipView(Context context) {
        super(context);
        setEnabled(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        bringToFront();
        // The view paints its own background through the IDrawable field, so the platform
        // background is removed.
        this.setBackgroundDrawable(null);


        pageIndicatorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, PluginColors.maindeck_PageIndicatorGradient);

        pageIndicatorPaint = new Paint();
        pageIndicatorPaint.setStyle(Paint.Style.FILL);
        pageIndicatorPaint.setColor(Color.DKGRAY);
        pageIndicatorPaint.setAntiAlias(true);
        pageIndicatorPaintCurrent = new Paint(pageIndicatorPaint);
        pageIndicatorPaintCurrent.setColor(Color.LTGRAY);

        int sc = PluginColors.shadowColorDeep;
        // The shadow fades from the deep shadow color to the same RGB at zero alpha.
        final int[] gradColors = {sc, Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc))};
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradColors);

    }

    public void setBackground(IDrawable drawable) {
        background = drawable;
    }

    public void setPageIndicatorBackGradient(int[] colors) {
        pageIndicatorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    public void setPagIndicatorColors(int active, int inactive) {
        pageIndicatorPaintCurrent.setColor(active);
        pageIndicatorPaint.setColor(inactive);
    }

    /**
     * Searches outward from the source page in the requested direction for the nearest page that
     * accepts the dragable, hands it over at the given pixel, focuses that page and starts a flip
     * to it. Returns false when no page accepts. If source is not in pages, indexOf gives -1, so a
     * rightward search starts at page 0 and a leftward one finds nothing.
     */
    public boolean dragToNeighbourPage(IFlipPage source, IDragable toDrag, int pixelX, int pixelY, boolean right) {
        boolean dragableEnabled = false;
        int questorIndex = pages.indexOf(source);

        if (right) {
            //search right:
            for (int i = questorIndex + 1; i < pages.size(); i++) {
                if (pages.get(i).acceptsDragable(toDrag)) {
                    pages.get(i).handleDragableEntered(toDrag, pixelX, pixelY);
                    setFocusPage(pages.get(i));
                    flipToPageIndex(i);
                    dragableEnabled = true;
                    return dragableEnabled;
                }
            }
        } else {
            //search left:
            for (int i = questorIndex - 1; i >= 0; i--) {
                if (pages.get(i).acceptsDragable(toDrag)) {
                    pages.get(i).handleDragableEntered(toDrag, pixelX, pixelY);
                    setFocusPage(pages.get(i));
                    flipToPageIndex(i);
                    dragableEnabled = true;
                    return dragableEnabled;
                }
            }
        }
        return dragableEnabled;
    }

    /**
     * Clamps the index, focuses that page at once and starts an animated flip from the current
     * offset to -index * width; the offset only moves later in onDraw, and this method posts no
     * redraw itself. Example: width 480, index 5 with 3 pages clamps to 2, target -960. With no
     * pages nothing happens.
     */
    public void flipToPageIndex(int focusPageIndex) {
        int numPages = pages.size();
        if (numPages >= 1) {
            focusPageIndex = Utilities.clamp(focusPageIndex, 0, numPages - 1);
            long currentTime = System.nanoTime();
            try {
                if (focusPageIndex < pages.size())
                    setFocusPage(pages.get(focusPageIndex)); //capture changes during snapping too
            } catch (ArrayIndexOutOfBoundsException e) {
            }
            flipInterpolator = new Interpolators.HyperbelInterpolator(currentXOffset, -focusPageIndex * getWidth(), currentTime, currentTime + FLIP_TIME);
        }
    }

    /**
     * Same clamp and focus as flipToPageIndex, but sets the offset directly; flipInterpolator is
     * left untouched, so if one is running, onDraw keeps taking the offset from it.
     */
    public void flipImmediatelyToPageIndex(int focusPageIndex) {
        int numPages = pages.size();
        if (numPages >= 1) {
            focusPageIndex = Utilities.clamp(focusPageIndex, 0, numPages - 1);

            currentXOffset = -focusPageIndex * getWidth();

            try {
                setFocusPage(pages.get(focusPageIndex)); //capture changes during snapping too
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * Listeners are notified only on a real change, under the list lock. Iterating backwards lets
     * a listener remove itself during its callback, since the lock is reentrant for the same
     * thread.
     */
    private void setFocusPage(IFlipPage iFlipPage) {
        if (iFlipPage != focusPage) {
            focusPage = iFlipPage;
            synchronized (pageFocusListeners) {
                for (int i = pageFocusListeners.size() - 1; i >= 0; i--) {
                    pageFocusListeners.get(i).pageFocusChanged(focusPage);
                }
            }
        }
    }

    /**
     * Queues the insert on the view's message queue; it runs later on the UI thread through
     * addPage(toAdd, position).
     */
    public void addPageAsynch(T toAdd, int position) {
        post(new PageAddAgent(toAdd, position));
    }

    public void setHeaderHeight(int nuHeight) {
        flipHeader.setHeight(nuHeight);
    }

    public void setHeaderWidthPercentage(float nuHeaderWidthPercentage) {
        headerWidthPercentage = nuHeaderWidthPercentage;
        resetHeaderWidth();
    }

    /**
     * Header width follows the full display width, not this view's width: for example a 1080 px
     * display with 0.5 gives 540.
     */
    private void resetHeaderWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        flipHeader.setHeaderWidth((int) (dm.widthPixels * headerWidthPercentage));
    }

    /**
     * Compares by identity, unlike getIndexOfPage, which uses indexOf and so equals; returns -1
     * when absent.
     */
    public int getPageIndex(T page) {
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i) == page) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Integer.MAX_VALUE is at or above any size, so addPage(T, int) takes its append branch.
     */
    public void addPage(T toAdd) {
        if (inUiThread()) {
            addPage(toAdd, Integer.MAX_VALUE);
        } else {
            addPageAsynch(toAdd, Integer.MAX_VALUE);
        }
    }

    private boolean inUiThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Inserts only on the main thread, where drawing and input also read pages; other threads are
     * redirected through post. An index at or past the end appends.
     */
    public void addPage(T toAdd, int index) {
        if (!inUiThread()) {
            addPageAsynch(toAdd, index);
        } else {
            toAdd.setParentingPageHost(this);
            if (index >= pages.size()) {
                this.pages.add(toAdd);
            } else {
                this.pages.add(index, toAdd);
            }
            pageCountChanged();
            postInvalidate();
        }
    }

    /**
     * Header and indicator heights depend on there being more than one page, so the cached page
     * height is dropped here.
     */
    private void pageCountChanged() {
        if (flipHeader != null) {
            flipHeader.pagesChanged();
        }
        cashedHeight = -1;
    }

    /**
     * The focused page turns the event into a code: -1 flips to the previous page, 1 to the next,
     * 0 keeps focus, and any larger magnitude drops focus and returns false so the event
     * propagates. Flip codes are ignored while an animation has not reached its end time. With no
     * page to focus the event still counts as consumed.
     */
    public boolean onTrackballEvent(MotionEvent event) {
        focusOnCenteredPage();
        if (focusPage != null) {
            int nuKeyCode = focusPage.handleTrackBallInput(event);
            if ((flipInterpolator == null || System.nanoTime() >= flipInterpolator.getEndX()) && nuKeyCode == -1) {
                flipPage(true);
            } else if ((flipInterpolator == null || System.nanoTime() >= flipInterpolator.getEndX()) && nuKeyCode == 1) {
                flipPage(false);
            } else if (Math.abs(nuKeyCode) > 1) {
                this.focusPage = null;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Same code convention as onTrackballEvent, but flips even during an animation, restarting it
     * from the current offset; returns false when no page can be focused.
     */
    public boolean onKeyDown(int nuKeyCode, KeyEvent event) {
        boolean keyUsed = false;
        focusOnCenteredPage();
        if (focusPage != null) {
            nuKeyCode = focusPage.handleKeyInput(nuKeyCode, event);
            if (nuKeyCode == -1) {
                flipPage(true);
            } else if (nuKeyCode == 1) {
                flipPage(false);
            } else if (Math.abs(nuKeyCode) > 1) {
                this.focusPage = null;
                return false;
            }
            keyUsed = true;
        }
        return keyUsed;
    }

    /**
     * Restores focus after a key or trackball code dropped it, choosing the page under the view's
     * horizontal center.
     */
    private void focusOnCenteredPage() {
        if (focusPage == null) {
            int pageIndex = getCurrentlyCenteredPageIndex();
            if (pageIndex >= 0 && pageIndex < pages.size()) {
                setFocusPage(pages.get(pageIndex));
            }
        }
    }

    /**
     * Down records the gesture start, stops any running flip and focuses the page under the
     * finger. Move drags the row once past SNAP_WIDTH, unless flipping is disabled, a page locked
     * input or the gesture began in the header. Any other action ends the gesture with a swipe
     * flip or a snap. Always returns true so the view keeps receiving the gesture.
     */
    public boolean onTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            stillSnapped = true;
            touchStartTime = System.currentTimeMillis();
            touchStart.x = me.getX();
            touchStart.y = me.getY();
            touchStartOffsetX = currentXOffset;
            // Dropping the interpolator freezes the row where it is, so the drag continues from
            // the visible offset.
            flipInterpolator = null;
            if (touchStart.y > getHeaderHeight()) {
                // Page under the finger: width 480, offset -480 and x 100 give (100 + 480) / 480 =
                // 1.
                touchStartPageIndex = (int) ((touchStart.x - currentXOffset) / getWidth());
                if (touchStartPageIndex >= 0 && touchStartPageIndex < pages.size()) {
                    setFocusPage(pages.get(touchStartPageIndex));
                }
            }
            handDownMotionEvent(me);
        } else if (me.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.flippingEnabled && !inputLockedToPage && touchStart.y > getHeaderHeight()) {
                float walkedDistance = me.getX() - touchStart.x;
                stillSnapped = stillSnapped && Math.abs(walkedDistance) < SNAP_WIDTH;
                if (!stillSnapped) {
                    float nuXOffset = touchStartOffsetX + walkedDistance;
                    // Halves the whole finger distance, not just the part past the edge: starting
                    // at offset 0 and dragging 100 right gives offset 50.
                    if (OVERSCROLLING_SLOWED_DOWN && isOverscrolling((int) nuXOffset)) {
                        walkedDistance /= 2.0f;
                    }
                    currentXOffset = touchStartOffsetX + walkedDistance;
                    postInvalidate();
                    if (shouldHandDownEventsWhilePaging()) {
                        handDownMotionEvent(me);
                    }
                } else {
                    handDownMotionEvent(me);
                }
            } else {
                handDownMotionEvent(me);
            }
        } else {
            // The page gets the closing event before the gesture is resolved, so it can finish its
            // own handling first.
            handDownMotionEvent(me);
            if (touchStart.y > getHeaderHeight()) {
                long interactionTimeSpan = System.currentTimeMillis() - touchStartTime;
                //determine swipe:
                if (!inputLockedToPage && Math.abs(me.getX() - touchStart.x) / (interactionTimeSpan / 1000.f) > 400) {
                    // The jump is relative to the page touched at ACTION_DOWN, not the centered
                    // page; moving right goes to the previous page, and flipToPageIndex clamps at
                    // the ends.
                    int jumpPageIndex = touchStartPageIndex + (me.getX() > touchStart.x ? -1 : 1);
                    flipToPageIndex(jumpPageIndex);
                } else {
                    snapToCenteredPage();
                }
            }
            // Released only here, so a page that claimed the gesture keeps it until the finger
            // lifts.
            inputLockedToPage = false;
            postInvalidate();
        }
        return true;
    }

    /**
     * With fewer than two pages the header is hidden and takes no space.
     */
    private int getHeaderHeight() {
        return showHeader && pages.size() > 1 ? flipHeader.getHeight() : 0;
    }

    /**
     * Animates to the page containing the view's horizontal center: width 480, offset -300 gives
     * center 540, page 1, target -480. The range check guards focus when pages is empty.
     */
    private void snapToCenteredPage() {
        float centerX = -currentXOffset + getWidth() / 2;
        int snapPage = (int) (centerX / getWidth());
        snapPage = Utilities.clamp(snapPage, 0, pages.size() - 1);

        if (snapPage < pages.size() && snapPage >= 0) {
            setFocusPage(pages.get(snapPage));
        }
        long currentTime = System.nanoTime();
        flipInterpolator = new Interpolators.HyperbelInterpolator(currentXOffset, -snapPage * getWidth(), currentTime, currentTime + FLIP_TIME);
    }

    /**
     * The background bounds still hold the previous width, so a width change animates to the page
     * that was centered under the old width. Pages get the full new size, while the background and
     * super get the height minus the indicator strip.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int oldWidth = (background != null ? background.getBounds().width() : w);
        if (background != null && w != oldWidth && oldWidth > 0) {
            flipToPageIndex(getCurrentlyCenteredPageIndex(oldWidth));
        }

        for (int i = pages.size() - 1; i >= 0; i--) {
            pages.get(i).sizeChanged(oldw, oldh, w, h);
        }
        h -= getPageIndicatorHeight();
        if (background != null) {
            background.setBounds(0, 0, w, h);
        }
        cashedHeight = -1;
        resetHeaderWidth();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Routes by where the gesture started: header gestures go to the header, others to the focused
     * page on a copy moved to page-local coordinates. X uses the remainder by width, e.g. x 100,
     * offset -480, width 480 gives 580 % 480 = 100. The first time in a gesture the page consumes
     * an event, the row snaps to a whole page and dragging is locked. The copy is recycled,
     * leaving the original unchanged.
     */
    private void handDownMotionEvent(MotionEvent me) {
        if (touchStart.y < getHeaderHeight()) {
            flipHeader.handleMotionEvent(me);
        } else {
            if (focusPage != null) {
                MotionEvent event = MotionEvent.obtain(me);
                event.setLocation((event.getX() - currentXOffset) % getWidth(), (event.getY() - getPageTop()));
                if (focusPage.handleTouchEvent(event) && !inputLockedToPage) {
                    snapToCenteredPage();
                    postInvalidate();
                    inputLockedToPage = true;
                }
                event.recycle();
            }
        }
    }

    /**
     * Draws in order: the background slot left of the first page, each page overlapping the view
     * with background behind non-opaque ones, the background slot after the last page drawn for
     * overscroll, then header and indicator, and finally advances the flip animation.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int pageWidth = getWidth();

        int paintOffsetX = (int) currentXOffset - pageWidth; //(offsetX - pageWidth-- ist am linken rand eine seite links von current)
        tmpHeaderHeight = getHeaderHeight();

        if (background != null) {
            int targetHeight = getHeight() - getPageIndicatorHeight();
            if (background.getBounds().height() != targetHeight) {
                background.setBounds(0, 0, pageWidth, targetHeight);
            }

            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // clipRect returns false when the slot lies fully off the canvas, so nothing is drawn
            // for it.
            if (canvas.clipRect(paintOffsetX, 0, paintOffsetX + pageWidth, getHeight())) {
                drawBackground(canvas);
            }
            canvas.restore();
        }

        canvas.save(); //save clip state before pages/background so only page/background relevant customizations are lost
        // Keeps pages and backgrounds out of the indicator strip at the bottom.
        canvas.clipRect(0, 0, getWidth(), tmpHeaderHeight + getPageHeight());

        // Paint all valid pages.
        for (int i = 0; i < pages.size(); i++) {
            paintOffsetX += pageWidth;
            // Skips pages fully left of the view and stops at the first one starting at or past
            // the right edge, so at most two pages are painted.
            if (paintOffsetX + pageWidth > 0) {
                if (paintOffsetX >= pageWidth) {
                    break;
                }
                canvas.save();
                if ((canvas.clipRect(paintOffsetX, 0, paintOffsetX + pageWidth, 999999))) {
                    IFlipPage currentPage = pages.get(i);
                    if (!currentPage.isOpaque() && background != null) {
                        drawBackground(canvas);
                    }
                    // Pages get their left edge in view coordinates and draw themselves at that
                    // offset.
                    currentPage.paint(canvas, paintOffsetX);
                }
                canvas.restore();
            }
        }

        if (background != null) {
            //render background adjacent to last page for overscrolling:
            paintOffsetX += pageWidth;
            canvas.save(Canvas.CLIP_SAVE_FLAG);

            if (canvas.clipRect(paintOffsetX, 0, paintOffsetX + pageWidth, getHeight())) {
                drawBackground(canvas);
            }
            canvas.restore();
        }
        // Matches the save before the page loop, restoring the full-view clip for header and
        // indicator.
        canvas.restore();

        // Paint the header.
        if (showHeader && pages.size() > 1) {
            flipHeader.paint(canvas, currentXOffset);
        }
        // Paint the indicator.
        paintPagesIndicator(canvas);

        // Advance the running flip animation.
        if (flipInterpolator != null) {
            long currentTime = System.nanoTime();
            // This frame's offset comes from the interpolator; once the current time passes its
            // end time the interpolator is dropped after this last update, and postInvalidate
            // requests the next frame.
            currentXOffset = flipInterpolator.getValue(currentTime);
            if (currentTime >= flipInterpolator.getEndX()) {
                flipInterpolator = null;
            }
            postInvalidate();
        }
    }

    /**
     * Zero when hidden or with fewer than two pages, the same condition under which
     * paintPagesIndicator draws.
     */
    private int getPageIndicatorHeight() {
        if (customPagesIndicator == null) {
            return showPageIndicator && pages.size() > 1 ? PAGE_INDICATOR_HEIGHT : 0;
        } else {
            return showPageIndicator && pages.size() > 1 ? customPagesIndicator.getHeight() : 0;
        }
    }

    /**
     * The background paints at its own bounds; the caller's clip limits it to one page slot. The
     * shadow strip starts right below the header.
     */
    private void drawBackground(Canvas canvas) {
        background.paint(canvas, 0, 0, false);

        bottomShadow.setBounds(0, tmpHeaderHeight, 9999, tmpHeaderHeight + PluginLayout.SHADOW_WIDTH_DEEP);
        bottomShadow.draw(canvas);
    }

    /**
     * Skips the indicator strip when possible: with more than one page and an indicator matching
     * the last painted state, only the area down to the page bottom is invalidated; otherwise the
     * whole view is.
     */
    public void postInvalidate() {
        if (pages.size() > 1 && pageIndicatorStillValid()) {
            super.postInvalidate(0, 0, getWidth(), getPageBottom());
        } else {
            super.postInvalidate();
        }
    }

    /**
     * A custom indicator decides for itself; the built-in dots are stale when the page count or
     * centered index differs from the last paint, e.g. after a flip from page 1 to 2.
     */
    private boolean pageIndicatorStillValid() {
        int pageCount = pages.size();
        int currentPageIndex = getCurrentlyCenteredPageIndex();

        if (customPagesIndicator != null) {
            return customPagesIndicator.isStillValid();
        } else {
            return !showPageIndicator || (pageCount == lastPaintPages && currentPageIndex == lastPaintFocusedPage);
        }
    }

    public void setCustomPagesIndicator(IFlipPageIndicator customPagesIndicator) {
        this.customPagesIndicator = customPagesIndicator;
    }

    private void paintPagesIndicator(Canvas canvas) {
        int pageCount = pages.size();
        if (pageCount >= 2 && showPageIndicator) {
            int currentPageIndex = getCurrentlyCenteredPageIndex();
            int height = getHeight();
            int width = getWidth();
            if (customPagesIndicator != null) {
                canvas.save();
                int actualIndicatorHeight = customPagesIndicator.getHeight();
                if (canvas.clipRect(0, height - actualIndicatorHeight, width, height)) {
                    canvas.translate(0, height - actualIndicatorHeight);
                    customPagesIndicator.setPageCount(pageCount);
                    customPagesIndicator.setBounds(0, 0, width, actualIndicatorHeight);
                    float contentWidth = pageCount * width;
                    // The visible window as fractions of the whole row: 4 pages of width 480 at
                    // offset -480 give 0.25 to 0.5.
                    customPagesIndicator.setCurrentPage(-currentXOffset / contentWidth, (-currentXOffset + width) / contentWidth);
                    customPagesIndicator.paint(canvas);
                }
                canvas.restore();
            } else {
                pageIndicatorBackground.setBounds(0, height - PAGE_INDICATOR_HEIGHT, width, height);
                pageIndicatorBackground.draw(canvas);

                // Centers the dots: width 480, 3 pages and a distance of 30 px put the first dot
                // at (480 - 60) / 2 = 210.
                int xPos = (int) ((width - (pageCount - 1) * PAGE_INDICATOR_DISTANCE) / 2.f);
                for (int i = 0; i < pageCount; i++) {
                    canvas.drawCircle(xPos, height - PAGE_INDICATOR_RADIUS, PAGE_INDICATOR_RADIUS, i == currentPageIndex ? pageIndicatorPaintCurrent : pageIndicatorPaint);
                    xPos += PAGE_INDICATOR_DISTANCE;
                }
            }
            // Remember the last painted values.
            lastPaintPages = pageCount;
            // Stored for pageIndicatorStillValid, letting postInvalidate leave out the strip until
            // these change.
            lastPaintFocusedPage = currentPageIndex;
        }
    }

    public int getPageWidth() {
        return getWidth();
    }

    /**
     * Height between header and indicator, cached until pageCountChanged or onSizeChanged resets
     * it; showHeader and setShowPageIndicator do not reset it.
     */
    public int getPageHeight() {
        if (cashedHeight < 0) {
            cashedHeight = getHeight() - getPageIndicatorHeight() - getHeaderHeight();
        }
        return cashedHeight;
    }

    public int getPageTop() {
        return getHeaderHeight();
    }

    public int getPageBottom() {
        return getPageTop() + getPageHeight();
    }

    /**
     * Releases pages, background and header and drops listeners; background becomes null, which
     * onDraw, onSizeChanged and postInvalidate's callers go through checks for.
     */
    public void cleanUp() {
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

        flipHeader.cleanUp();
        focusPage = null;
    }

    /**
     * Invalidates the page's current on-screen slot, found from its index as currentXOffset +
     * index * width.
     */
    public void invalidateMe(IFlipPage pageView) {
        int invalidateRectLeft = (int) (currentXOffset + getWidth() * pages.indexOf(pageView));
        postInvalidate(invalidateRectLeft, 0, invalidateRectLeft + getWidth(), getPageBottom());
    }

    public int getIndexOfPage(IFlipPage page) {
        return pages.indexOf(page);
    }

    /**
     * Clears without calling cleanUp on the pages and drops the focus, so the next key or
     * trackball input refocuses a current page; off the main thread it re-posts itself.
     */
    public void removeAllPages() {
        if (inUiThread()) {
            pages.clear();
            focusPage = null;
            pageCountChanged();
            postInvalidate();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllPages();
                }
            });
        }
    }

    /**
     * The rectangle is ignored; the page's whole slot is invalidated.
     */
    public void invalidateMe(IFlipPage sourcePage, Rect r) {
        invalidateMe(sourcePage);
    }

    /**
     * left means the previous page, relative to the page centered now, which may be mid-animation.
     */
    public void flipPage(boolean left) {
        flipToPageIndex(getCurrentlyCenteredPageIndex() + (left ? -1 : 1));
        postInvalidate();
    }

    /**
     * Values go to the view unchanged, so they are view coordinates, not page-local ones.
     */
    public void invalidateInMyCoordinates(int left, int top, int right, int bottom) {
        invalidate(left, top, right, bottom);
    }

    public short getCurrentlyCenteredPageIndex() {
        return getCurrentlyCenteredPageIndex(getWidth());
    }

    /**
     * Page under the horizontal center, unclamped, so it can fall outside the page range when
     * overscrolled far; width must be positive. Example: width 480, offset -700 gives (700 + 240)
     * / 480 = 1.
     */
    protected short getCurrentlyCenteredPageIndex(int width) {
        float centerX = -currentXOffset + width / 2;
        return (short) (centerX / width);
    }

    /**
     * Only stops finger dragging; a release fast enough to count as a swipe, keys and trackball
     * can still flip.
     */
    public void disableFlipping(boolean b) {
        flippingEnabled = !b;
    }

    /**
     * Clamped form: returns the nearest end page when overscrolled, and null only when there are
     * no pages.
     */
    public IFlipPage getCurrentlyCenteredPage() {
        IFlipPage page = null;
        short index = getCurrentlyCenteredPageIndex();
        if (this.pages.size() > 0) {
            index = (short) Utilities.clamp(index, 0, pages.size() - 1);
            if (index < pages.size()) {
                page = this.pages.get(index);
            }
        }
        return page;
    }

    /**
     * Returns the live list; changes made through it skip pageCountChanged and the main-thread
     * redirect.
     */
    public ArrayList<T> getPages() {
        return pages;
    }

    /**
     * Keeps the same page in view after removal: the target is the page centered now or, during a
     * flip, the page at the interpolated offset for the current time, shifted down by one when an
     * earlier page goes. Example: pages 0 to 3, page 2 centered, removing page 0 targets index 1,
     * the old page 2.
     */
    public void removePage(IFlipPage flipPage) {
        if (flipPage != null) {
            if (!inUiThread()) {
                removePageAsynch(flipPage);
            } else {
                int removeIndex = getIndexOfPage(flipPage);
                int targetFocusIndex = getCurrentlyCenteredPageIndex();
                if (flipInterpolator != null) {
                    //account for latest flip aim
                    float endCenterX = -flipInterpolator.getValue(System.nanoTime()) + getWidth() / 2;
                    targetFocusIndex = (int) (endCenterX / getWidth());
                }
                pages.remove(flipPage);
                if (focusPage == flipPage) {
                    focusPage = null;
                }
                flipPage.cleanUp();
                pageCountChanged();
                if (removeIndex < targetFocusIndex) {
                    targetFocusIndex--;
                }
                if (targetFocusIndex >= 0)
                    flipToPageIndex(targetFocusIndex);
                postInvalidate();
            }
        }
    }

    /**
     * Defers removal to the UI thread, where removePage takes its direct branch.
     */
    public void removePageAsynch(IFlipPage flipPage) {
        post(new PageRemoveAgent(flipPage));
    }

    public void showHeader(boolean b) {
        this.showHeader = b;
    }

    public float getCurrentXOffset() {
        return this.currentXOffset;
    }

    public void runInUiThread(Runnable r) {
        post(r);
    }

    /**
     * Every page shares the same area, so the page argument is ignored here and in the other getMy
     * methods.
     */
    @Override
    public int getMyTop(IFlipPage page) {
        return getPageTop();
    }

    @Override
    public int getMyBottom(IFlipPage page) {
        return getPageBottom();
    }

    @Override
    public int getMyWidth(IFlipPage page) {
        return getPageWidth();
    }

    public int getMyHeight(IFlipPage page) {
        return getPageHeight();
    }

    /**
     * Guarded by the list lock shared with setFocusPage and cleanUp; a listener added twice is
     * notified twice.
     */
    public void addPageFocusListener(IPageFocusListener pageFocusListener) {
        synchronized (pageFocusListeners) {
            pageFocusListeners.add(pageFocusListener);
        }
    }

    public void removePageFocusListener(IPageFocusListener pageFocusListener) {
        synchronized (pageFocusListeners) {
            pageFocusListeners.remove(pageFocusListener);
        }
    }

    public void setShowPageIndicator(boolean showPageIndicator) {
        this.showPageIndicator = showPageIndicator;
    }

    public boolean getShowPageIndicator() {
        return showPageIndicator;
    }

    /**
     * Carries a deferred insert to the UI thread; run calls addPage, which then takes the direct
     * branch.
     */
    private class PageAddAgent implements Runnable {
        private final T toAdd;
        private final int position;

        public PageAddAgent(T toAdd, int position) {
            this.toAdd = toAdd;
            this.position = position;
        }

        public void run() {
            addPage(toAdd, position);
        }
    }

    private class PageRemoveAgent implements Runnable {
        private final IFlipPage flipPage;

        public PageRemoveAgent(IFlipPage flipPage) {
            this.flipPage = flipPage;
        }

        public void run() {
            removePage(flipPage);
        }
    }

    public interface IPageFocusListener {
        void pageFocusChanged(IFlipPage flipPage);
    }

    /**
     * handleKeyInput and handleTrackBallInput return the flip codes read by onKeyDown and
     * onTrackballEvent, and handleTouchEvent returning true locks input to the page for the rest
     * of the gesture.
     */
    public interface IFlipPage {
        void paint(Canvas canvas, int offsetX);

        void cleanUp();

        void setParentingPageHost(IFlipPageHost host);

        FlipHeader.AHeaderDrawable getHeader();

        boolean handleTouchEvent(MotionEvent me);

        int handleTrackBallInput(MotionEvent event);

        int handleKeyInput(int keyCode, KeyEvent event);

        void handleDragableEntered(IDragable toDrag, int touchedX, int touchedY);

        boolean acceptsDragable(IDragable toDrag);

        boolean isOpaque();

        void sizeChanged(int oldw, int oldh, int w, int h);
    }

    /**
     * Empty marker type; each page decides in acceptsDragable whether to take one.
     */
    public interface IDragable {

    }

    /**
     * Positive when the row is pulled right past the first page, negative when pulled left past
     * the last, zero in range. Example: 3 pages, width 480, offset -1000 gives -1000 + 960 = -40.
     */
    protected int getOverScrollValue(int nuXOffset) {
        int result = 0;
        if (nuXOffset > 0) {
            result = nuXOffset;
        } else if (nuXOffset < 0) {
            int rightXOverscrollValue = nuXOffset + (getPages().size() - 1) * getWidth();
            if (rightXOverscrollValue < 0) {
                result = rightXOverscrollValue;
            }
        }
        return result;
    }

    private boolean isOverscrolling(int nuXOffset) {
        return getOverScrollValue(nuXOffset) != 0;
    }

    /**
     * When false, move events stop reaching the page once a drag is past SNAP_WIDTH.
     */
    public boolean shouldHandDownEventsWhilePaging() {
        return shouldHandDownEventsWhilePaging;
    }

    public void setShouldHandDownEventsWhilePaging(boolean shouldHandDownEventsWhilePaging) {
        this.shouldHandDownEventsWhilePaging = shouldHandDownEventsWhilePaging;
    }
}
