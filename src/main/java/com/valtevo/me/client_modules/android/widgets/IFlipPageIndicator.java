package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

/**
 * Interface for objects that can be used as a 'flip page indicator' for the {@link FlipView}.
 * An indicator is placed under the view's {@link FlipView.IFlipPage}s. To make the beast work as expected,
 * the {@link #getHeight()}-method really has to return the objects' heights.
 */
public interface IFlipPageIndicator {

    /**
     * Returns the height of the flip page indicator, in pixels.
     /// IMPORTANT: The height denoted here must equal the height defined in the painting method
     * (see paint())! ///
     *
     * @return Height of the indicator. May not be negative, but can be {@code 0px}.
     */
    int getHeight();

    /**
     * Sets the bounding rectangle for the component.
     ///
     * IMPORTANT:
     * The height denoted here must equal the height of the flip page indicator is considered to
     * be placed under the {@link FlipView.IFlipPage}-instances.
     * ///
     *
     * @param left   The upper left corner of the component's bounding rectangle.
     * @param top    The upper left corner of the component's bounding rectangle.
     * @param right  The lower right corner of the component's bounding rectangle.
     * @param bottom The lower right corner of the component's bounding rectangle.
     */
    void setBounds(int left, int top, int right, int bottom);

    /**
     * Paints the component on the canvas.
     ///
     * IMPORTANT:
     * The height denoted here must equal the height denoted in getHeight(). Otherwise,
     * the behaviour of the components may be undefined and result in an exception.
     * ///
     *
     * @param canvas Canvas to paint to.
     */
    void paint(Canvas canvas);

    /**
     * Updates the current page. Whenever page is changed, this method is called.
     * It is OK to do caching here and update the cache for paint() - so that paint()
     * can run through with as less operations as possible.
     *
     * @param page   Number of the current page as float. If the user scrolls a half page,
     *               this value becomes e.g. {@code 1.5f} (when scrolling from page 1 to 2) or {@code 2.5f}
     *               (when scrolling from page 2 to 3).
     * @param offset Defines in what range the page with the offset {@code [0,1]}
     *               is to be interpreted (which is committed to {@code offset}).
     */
    void setCurrentPage(float page, float offset);

    /**
     * Tells the {@link IFlipPageIndicator} how many pages are in the view.
     * Adaptation of the content may be done here.
     *
     * @param pageCount New page count.
     */
    void setPageCount(int pageCount);

    /**
     * Informs the indicator about the read state of the single pages.
     *
     * @param pageReadState The read-state-flags. On index {@code x} there's the read state of
     *                      the page with index {@code x}. {@code true} means 'read'.
     */
    void setReadPageStates(boolean[] pageReadState);

    /**
     * Returns whether the indicator is still valid or not.
     *
     * @return {@code true} if the indicator can be used, {@code false} if no further operations
     *         can be done on the indicator.
     */
    boolean isStillValid();
}
