/*
 * Draws a strip of per-page header elements across the top of a FlipView, scrolled in step with
 * the page offset, and turns short taps on the strip into page flips. The elements are taken from
 * the view's pages by recreateContent, which runs only while the dirty flag is set. pagesChanged,
 * setHeight and setHeaderWidth set that flag, and getHeight and paint clear it by rebuilding.
 * Painting and tap handling both place the elements with computeHeaderOffset. Filler drawables
 * from the page header factory cover the space left and right of the elements. After cleanUp the
 * view reference is null, so paint and rebuilding do nothing.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;

import java.util.ArrayList;

/**
 * Component which draws a header at the top of a {@link FlipView} element
 * and takes care of responding to clicks.
 */
public class FlipHeader {

    private FlipView flipView;
    /**
     * Position of the last ACTION_DOWN; it is compared with the ACTION_UP position to tell a tap
     * from a drag.
     */
    private PointF downPoint = new PointF();
    /**
     * Minimum header height, and the height given to every element's bounds and to both fillers;
     * 10 px until setHeight is called.
     */
    private int minHeight = 10;
    /**
     * Slot width of one element, used for its bounds, for laying elements side by side and for
     * turning a tap's x into a page index.
     */
    private int headerWidth = 1;
    /**
     * Element drawables in page order; only current while dirty is false.
     */
    private ArrayList<AHeaderDrawable> headers = new ArrayList<AHeaderDrawable>();
    /**
     * Stays -1 until the first rebuild; afterwards it is the largest of minHeight and every
     * element's own height.
     */
    private int height = -1;
    /**
     * Starts true so the first getHeight or paint builds the element list.
     */
    private boolean dirty = true;
    private ADrawable leftEnd;
    private ADrawable rightEnd;

    /**
     * Creates a new header for the {@link FlipView} passed in.
     *
     * @param flipView The FlipView to use this header with.
     *                 Must be not null.
     */
    public FlipHeader(FlipView flipView) {
        this.flipView = flipView;
        // The fillers are fetched once, with the view's context, and are released only by cleanUp.
        leftEnd = PluginLayout.pageHeaderFactory.getHeaderFillerLeft(flipView.getContext());
        rightEnd = PluginLayout.pageHeaderFactory.getHeaderFillerRight(flipView.getContext());
    }

    /**
     * Informs the header that the view's page list has changed.
     * The header elements are rebuilt on the next access.
     */
    public void pagesChanged() {
        // Only marks the list stale; the pages are read again on the next getHeight or paint.
        dirty = true;
    }

    /**
     * Lets the header clean up everything that most likely kept references
     * to the view, activity or application.
     */
    public void cleanUp() {
        // With the view reference gone, recreateContent and paint become no-ops.
        this.flipView = null;
        if (leftEnd != null) {
            leftEnd.cleanUp();
        }
        leftEnd = null;
        if (rightEnd != null) {
            rightEnd.cleanUp();
        }
        rightEnd = null;

        // Only the list is emptied; the element drawables themselves are not cleaned up here.
        headers.clear();
    }

    /**
     * Computes and returns the height of the header for this view.
     *
     * @return The height, in pixels.
     */
    public int getHeight() {
        // Rebuilds first so the value reflects the latest pages and sizes.
        recreateContent();
        return height;
    }

    /**
     * Sets the minimum height of the header; header elements are given
     * this height as well.
     *
     * @param nuHeight The new minimum height, in pixels.
     */
    public void setHeight(int nuHeight) {
        minHeight = nuHeight;
        dirty = true;
    }

    /**
     * Defines the width of every header element; this is used for calculating
     * clicks.
     *
     * @param headerWidth Width of every header element.
     */
    public void setHeaderWidth(int headerWidth) {
        this.headerWidth = headerWidth;
        dirty = true;
    }

    /**
     * Recreates or refreshes elements that depend on the state that triggered
     * {@link #dirty} to be {@code true}.
     **/
    private void recreateContent() {
        // After cleanUp the rebuild is skipped and the old height and list remain.
        if (dirty && flipView != null) {
            headers.clear();
            // Starting from the minimum lets taller elements raise the height: with minHeight 40
            // and elements of height 30 and 48 the result is 48, and with no pages it stays 40.
            height = minHeight;
            ArrayList<FlipView.IFlipPage> pages = flipView.getPages();
            for (int i = 0; i < pages.size(); i++) {
                FlipView.IFlipPage currentPage = pages.get(i);
                AHeaderDrawable nowHeader = currentPage.getHeader();
                // All elements get the same bounds at the origin; their real x position is passed
                // to paint instead.
                nowHeader.setBounds(0, 0, headerWidth, minHeight);

                headers.add(nowHeader);
                height = Math.max(height, nowHeader.getHeight());
            }
            dirty = false;
        }
    }

    /**
     * Handles an event sent over from the {@link FlipView} which this {@code FlipHeader}
     * is used with.
     *
     * @param me The details of the event; may not be null.
     */
    public void handleMotionEvent(MotionEvent me) {
        // Any action other than down or up is ignored.
        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = me.getX();
            downPoint.y = me.getY();
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            // A release within CLICK_TOLERANCE (straight-line distance) of the press point counts
            // as a click; longer moves count as drags.
            if (PointF.length(downPoint.x - me.getX(), downPoint.y - me.getY()) < GuiSettings.CLICK_TOLERANCE) {
                float headerOffset = computeHeaderOffset(flipView.getCurrentXOffset());
                // The tap is mapped to a slot by truncating toward zero: with offset 20 and width
                // 100, x 250 gives 2.3 and so page 2, and x 10 gives -0.1 and so page 0. The index
                // is not clamped here before being passed to flipToPageIndex.
                int clickedHeader = (int) ((me.getX() - headerOffset) / headerWidth);
                ValtevoActivity.playClickSound();
                flipView.flipToPageIndex(clickedHeader);
            }
        }
    }

    /**
     * Computes the x-offset of the header element; this depends on the number
     * of pages and the page-scroll-position.
     */
    private float computeHeaderOffset(float pageOffset) {
        // Three cases: elements that fit within the view are centred, wider strips slide in
        // proportion to the page offset, and a single page (or none) centres one slot within the
        // page width.
        int pageWidth = flipView.getPageWidth();
        int headers_size = headers.size();
        // Total scroll range of the pages; only used in the multi-page branch, where it is
        // positive.
        float pageMaxWidth = (headers_size - 1) * pageWidth;
        float result;
        if (headers_size > 1) {
            float headerMaxWidth = headerWidth * headers_size;
            if (headerMaxWidth < flipView.getWidth()) {
                // Centring example: 3 elements of 100 px in a 480 px view give (480 - 300) / 2 =
                // 90.
                result = (flipView.getWidth() - headerMaxWidth) / 2;
            } else {
                // The strip moves by its overhang in proportion to the scroll: 6 elements of 100
                // px with pageWidth 480 give pageMaxWidth 2400, so a pageOffset of 1200 yields
                // 1200 / 2400 * (600 - 480) = 60.
                result = pageOffset / pageMaxWidth * (headerMaxWidth - pageWidth);
            }
        } else {
            // This division is done in integers: (480 - 100) / 2 = 190.
            result = (pageWidth - headerWidth) / 2;
        }

        return result;
    }

    /**
     * Paints the header.
     *
     * @param canvas  Canvas to paint on.
     * @param pageOffset Offset of the current page in pixels.
     */
    public void paint(Canvas canvas, float pageOffset) {
        if (flipView != null) {
            recreateContent();

            int headers_size = headers.size();
            float headerXOffset = computeHeaderOffset(pageOffset);

            AHeaderDrawable currentDrawable;

            // The fractional part of the offset is dropped so elements land on whole pixels.
            int currentOffset = (int) headerXOffset;

            // The left filler fills the gap from 0 to the first element, only when that element
            // starts right of 0.
            if (currentOffset > 0) {
                leftEnd.setBounds(0, 0, currentOffset, minHeight);
                leftEnd.paint(canvas, 0, 0, false);
            }

            float percentage;
            final int pageWidth = flipView.getPageWidth();
            // Elements are laid out one slot apart, and drawing stops once an element would start
            // beyond the page width.
            for (int i = 0; i < headers_size && currentOffset <= pageWidth; i++) {
                // Activity falls linearly from 1 when the element's page offset is 0 to 0 at half
                // a page away: with pageWidth 480 and an offset of -120 it is 1 - 0.5 = 0.5.
                percentage = 1.0f - Math.max(0.0f, 2.0f * Math.abs(pageOffset / pageWidth));
                percentage = Utilities.clamp(percentage, 0, 1);
                // The first element stays fully active whenever the starting offset is positive,
                // and the last one whenever its shifted offset is negative, so the end elements
                // are not dimmed when the offset lies beyond them.
                if (i == 0 && pageOffset > 0) {
                    percentage = 1;
                }
                if (i == headers_size - 1 && pageOffset < 0) {
                    percentage = 1;
                }
                int nextOffset = currentOffset + headerWidth;
                // Elements lying completely left of 0 are not painted, but the offsets still
                // advance past them.
                if (nextOffset > 0) {
                    currentDrawable = headers.get(i);
                    currentDrawable.paint(canvas, currentOffset, 0, percentage);
                }
                currentOffset = nextOffset;
                // Each following element is treated as one page further along, which is what the
                // activity formula reads.
                pageOffset += pageWidth;
            }


            // The right filler runs from the end of the last drawn element to the canvas width,
            // only when that end lies before the page width.
            if (currentOffset < pageWidth) {
                rightEnd.setBounds(currentOffset, 0, canvas.getWidth(), minHeight);
                rightEnd.paint(canvas, 0, 0, false);
            }
        }
    }

    /**
     * Sub class of the drawable which is able to print itself 'half'-active
     * (i.e. dimmed or darkened).
     */
    public abstract static class AHeaderDrawable extends ADrawable {

        /**
         * The boolean-mode paint draws nothing and returns false; header elements are drawn
         * through the float overload below.
         */
        @Override
        public boolean paint(Canvas canvas, int xOffset, int yOffset, boolean quickMode) {
            return false;
        }

        /**
         * Paints the drawable with the specified offsets.
         * Overwrite this method and handle the 'active' parameter.
         *
         * @param canvas  Canvas to paint on.
         * @param xOffset The x coordinate of the drawable's upper left corner.
         * @param yOffset The y coordinate of the drawable's upper left corner.
         * @param active  values from the range [0, 1] which describe how
         *                            much the drawable should appear diminished.
         *                            0 means 'fully diminished', 1 means 'completely active' (normal
         *                            presentation).
         */
        public abstract boolean paint(Canvas canvas, int xOffset, int yOffset, float active);
    }


}
