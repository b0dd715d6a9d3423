/*
 * Gives a flip page vertical scrolling with dragging, flinging, snap-back and a scroll bar.
 * handleTouchEvent moves currentYOffset with the finger. On release it picks an interpolator: a
 * snap-back when the content was dragged past the top or bottom, a slowing fling when the finger
 * moved fast enough, or none. paint advances that interpolator, clamps the offset, lets the
 * subclass draw at the offset, then draws the fading edges and the scroll bar, and asks the host
 * to repaint while anything moves. The offset is 0 at the top and goes negative as content scrolls
 * up, down to getCurrentMaximumOffset(); touch release and paint need a host set through
 * setParentingPageHost.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

/**
 * Abstract class that offers a consistent scrolling behaviour for its subclass pages.
 *
 */
public abstract class AScrollPage implements FlipView.IFlipPage {

	/** associated parent page listener, null iff page gets currently not displayed */
	protected IFlipPageHost container = null;
	
	/**
	 * Scratch rectangles reused on every paint, so drawing allocates none.
	 */
	protected Rect tmpClipBounds = new Rect(), tmpRect = new Rect();

	/** helper for the fling gesture */
	private Interpolators.Interpolator flingSpeedInterpolator;

	/** touch down timestamp, used to determine whether it's a click */
	private long touchDownTime;

	/** used for determining the speed of the flip gesture */
	private MotionEventHistory motionEventHistory = new MotionEventHistory(15);

	/** current main page offset */
	private float currentYOffset;

	/** current touch down position on the screen */
	private PointF touchDownPoint = new PointF();

	/** cached main page offset when the touch down happened */
	private float downYOffset = 0;

	/** is the screen currently touched? */
	private boolean currentlyTouched = false;

	/** background drawables that fade out the overflowing content at the top and bottom screen borders */
	private Drawable fadeEdgeBottom, fadeEdgeTop;

  /** show scroll bar and fading edges? */
  private boolean drawScrollBarAndFadingEdge = true;

	/** background color */
	private int backgroundColor = 0xFFFFFFFF;

  /** paint used to fill the background of the thumb area */
  private Paint scrollBarBackPaint;

  /** paint used to fill the thumb area */
  private Paint scrollBarThumbPaint;

	/**
	 * Blank constructor.
	 */
	public AScrollPage() {
		setBackgroundColor(backgroundColor);

    scrollBarBackPaint = new Paint();
    scrollBarBackPaint.setColor(PluginColors.scrollbar_Background);
    scrollBarThumbPaint = new Paint();
    scrollBarThumbPaint.setColor(PluginColors.scrollbar_Thumb);
	}

	/**
	 * Sets a new background color.
	 * 
	 * @param nuBackgroundColor
	 *          color the fading edges fade into
	 */
	public void setBackgroundColor(int nuBackgroundColor) {

		backgroundColor = nuBackgroundColor;

		int[] colors = new int[2];
		// colors[0] stays 0, which is fully transparent, so each edge fades from transparent into
		// the background color; both drawables are rebuilt on every call.
		colors[1] = nuBackgroundColor;

		fadeEdgeBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		fadeEdgeTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
	}

	@Override
	public int handleKeyInput(int keyCode, KeyEvent event) {
		// AScrollPage does not deal with pressed key events.
		return 0;
	}

	@Override
	public boolean handleTouchEvent(MotionEvent event) {

		// Cache event
		motionEventHistory.add(event);

		// Begin of touch gesture?
		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			currentlyTouched = true;
			flingSpeedInterpolator = null;
			touchDownTime = System.currentTimeMillis();
			touchDownPoint.x = event.getX();
			touchDownPoint.y = event.getY();
			downYOffset = currentYOffset;

			// Subclasses get content coordinates because the offset is subtracted: a touch at y
			// 100 on a page scrolled to -500 arrives as 600.
			handleTouchDown(touchDownPoint.x, -currentYOffset + touchDownPoint.y);
		}

		// Move events (Touch down is held)?
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			// The offset follows the finger from where it was at touch down, cut to whole pixels;
			// nothing limits it here, so it can pass either end until release.
			currentYOffset = (int) (downYOffset + (event.getY() - touchDownPoint.y)); // scroll

		}
		else { // Gesture is over

			currentlyTouched = false; // Flush information                  
			long nanoTime = System.nanoTime();
			float eventX = event.getX();
			float eventY = event.getY();

			int maximumYOffset = getCurrentMaximumOffset();

			// If we are at the upper border of the page, we need a fancy reverse interpolation.
			if (currentYOffset > 0) {
				// Dragged down past the top: ease back to 0 over half a second, counted in
				// System.nanoTime units.
				flingSpeedInterpolator = new Interpolators.HyperbelInterpolator(currentYOffset, 0, nanoTime, nanoTime + 500000000l);
			}
			else {
				if (currentYOffset < maximumYOffset) {

					// Dragged up past the end of the content: ease back to the maximum offset
					// instead.
					flingSpeedInterpolator = new Interpolators.HyperbelInterpolator(currentYOffset,
							maximumYOffset, nanoTime, nanoTime + 500000000l);
				}
				else { // Fling!

					long historyTime = 0;
					float historyDistance = 0;

					// Measures time and distance from each history entry to the release and stops
					// at the first entry more than 200 ms older; the last pair computed gives the
					// speed.
					for (int i = 0; i < motionEventHistory.size(); i++) {

						MotionEventHistory.HistoryMotionEvent historyEvent = motionEventHistory.get(i);
						historyTime = event.getEventTime() - historyEvent.time;
						historyDistance = eventY - historyEvent.y;
						if (historyTime > 200l)
							break;
					}
					// Example: 300 px over 150 ms gives 2 px per ms, which the check below reads
					// as 2000 px per second; a zero elapsed time is caught there too.
					double distancePerTime = ((double) historyDistance) / historyTime; // Distance per millisecond

					// Disturbance by touch?
          if (motionEventHistory.size() < 2 || historyTime == 0
              || Math.abs(1000.0 * distancePerTime) < GuiSettings.MIN_FLING_SPEED) {

						// Fewer than two samples, no elapsed time, or a speed under
						// MIN_FLING_SPEED count as a plain release, and the page stops where it
						// is. Otherwise the speed is divided by 1e6 to get pixels per nanosecond
						// and drives a one-second slowdown starting at the current offset.
						flingSpeedInterpolator = null;
					}
					else { // no disturbance

						// Create an attenuation function from the gesture's flinging
						// speed and direction.
						flingSpeedInterpolator =
								new Interpolators.AttenuationInterpolator(currentYOffset, nanoTime, nanoTime + 1000000000l,
										distancePerTime / 1e6);
					}
				}
			}
			// A release within 300 ms and 18 px of the touch down also counts as a click;
			// handleTouchUp follows in every case.
			if (System.currentTimeMillis() - touchDownTime < 300
					&& PointF.length(touchDownPoint.x - eventX, touchDownPoint.y - eventY) < 18.0F) {

				handleClick(eventX, -currentYOffset + eventY);
			}

			handleTouchUp(eventX, -currentYOffset + eventY);

			// Cleared so the next gesture's speed comes only from its own events.
			motionEventHistory.clear();
		}
		if (container != null) container.invalidateMe(this);

		return false;
	}
	
	/** @return the maximum possible offset of this page dependent of the content height */
	private final int getCurrentMaximumOffset() {

		// Example: content 1200 px tall in a 400 px host gives -800. Content shorter than the host
		// would give a positive value, which is capped at 0 so short pages cannot scroll.
		int ret = -getCurrentContentHeight() + container.getMyHeight(this);
		if (ret > 0) ret = 0;
		return ret;
	}

	@Override
	public final void paint(Canvas c, int xOffset) {

		boolean needsInvalidation = false;

		if (flingSpeedInterpolator != null) {

			needsInvalidation = true;

			long nowTime = System.nanoTime();
			currentYOffset = flingSpeedInterpolator.getValue(nowTime);

			// For a snap-back, if the current maximum offset lies above the interpolator's end
			// value, the offset is shifted by the difference so the page settles on the new limit.
			boolean snappingBack = flingSpeedInterpolator instanceof Interpolators.HyperbelInterpolator;
			if (snappingBack) {

				int targetDifference =
						(int) (getCurrentMaximumOffset() - flingSpeedInterpolator.getEndY());
				if (targetDifference > 0) currentYOffset += targetDifference;
			}

			// The animation stops when its time is up, or, for a fling, as soon as clamping hits
			// an edge; a snap-back is never cut short by clamping.
			if (nowTime > flingSpeedInterpolator.getEndX()
					|| (!snappingBack && clampCurrentOffset())) {

				flingSpeedInterpolator = null;
			}
		}
		needsInvalidation |= paint(c, xOffset, currentYOffset);

		if (drawScrollBarAndFadingEdge) drawScrollBarAndFadingEdge(c, xOffset);
		// While the page is not touched, clamping also corrects an offset left out of range and
		// triggers another repaint.
		if (needsInvalidation || (!currentlyTouched && clampCurrentOffset()))
			if (container != null) container.invalidateMe(this);
	}

	/**
	 * makes sure the current offset doesnt scroll the content out of screen 
	 * 
	 * @return true if a scroll correction has been enforced
	 */
	private boolean clampCurrentOffset() {
		// Above the top the offset snaps to 0; below a negative maximum it snaps to that maximum.
		int maximumYOffset = getCurrentMaximumOffset();

		if (currentYOffset > 0) {
			currentYOffset = 0;
		}
		else {
			if (maximumYOffset < 0 && currentYOffset < maximumYOffset) {
				currentYOffset = maximumYOffset;
			}
			else {

				if (maximumYOffset > 0 && currentYOffset < 0) {
					currentYOffset = 0;
				}
				else return false;
			}
		}
		return true;
	}

	/**
	 * Show the vertical scroll bar and the fading edges.
	 * 
	 * @param c
	 *          where to paint to
	 * @param xOffset
	 *          left border of the page
	 */
	private void drawScrollBarAndFadingEdge(Canvas c, int xOffset) {
		c.getClipBounds(tmpClipBounds);
		float maximumYOffset = getCurrentMaximumOffset();

	// Transient scrolling background
		tmpRect.left = 0;
		tmpRect.right = tmpClipBounds.right;
		tmpRect.top = 0;
		// The top fade grows with the distance scrolled and reaches FADE_EDGE_WIDTH once the page
		// is FADING_EDGE_TRANSIENT_DISTANCE from the top, so at offset 0 it has no height.
		tmpRect.bottom =
				(int) (PluginLayout.FADE_EDGE_WIDTH * Math.min(1, -currentYOffset
						/ GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE));
		fadeEdgeTop.setBounds(tmpRect);
		fadeEdgeTop.draw(c);

		int containerHeight = container.getMyHeight(this);

		// The bottom fade mirrors this, using the distance left to the maximum offset.
		tmpRect.top =
				containerHeight
						- (int) (PluginLayout.FADE_EDGE_WIDTH * Math
								.min(1,
										(currentYOffset - maximumYOffset)
												/ GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE));
		tmpRect.bottom = containerHeight;
		fadeEdgeBottom.setBounds(tmpRect);
		fadeEdgeBottom.draw(c);

		// Draw scroll bar
		if (maximumYOffset < 0) {

			// The bar is drawn only when content overflows; its track sits at the host's right
			// edge, shifted by xOffset.
			tmpRect.right = container.getMyWidth(this) + xOffset;
			tmpRect.left = tmpRect.right - PluginLayout.SCROLLBAR_WIDTH;
			tmpRect.top = 0;
			tmpRect.bottom = tmpClipBounds.bottom;
			
			c.drawRect(tmpRect, scrollBarBackPaint);

			// Thumb height is the host height times the visible fraction: host 400 and maximum
			// -800 give 400 / (2 + 1) = 133. Its top is the scrolled fraction of the free track:
			// offset -400 gives 0.5 × 267 = 133.
			int thumbHeight = (int) (containerHeight / ((-maximumYOffset / containerHeight) + 1));
			int scrollBarY = (int) ((currentYOffset / maximumYOffset) * (containerHeight - thumbHeight));
			// Thumb inset by one pixel on each side so the track shows around it.
			tmpRect.left++;
			tmpRect.right--;
			tmpRect.top = scrollBarY;
			tmpRect.bottom = tmpRect.top + thumbHeight;
			
			c.drawRect(tmpRect, scrollBarThumbPaint);
		}
	}

  /**
   * @param doIt
   *          the drawScrollBarAndFadingEdge to set
   */
  protected void setDrawScrollBarAndFadingEdge(boolean doIt) {

    this.drawScrollBarAndFadingEdge = doIt;
  }

	@Override
	public void sizeChanged(int oldPageWidth, int oldPageHeight, int nuPageWidth,
			int nuPageHeight) {
		// AScrollPage does not need to know about size changes.
	}

	/**
	 * Paints the page's content.
	 * 
	 * @param c
	 *          where to paint to
	 * @param xOffset
	 *          left border of the page
	 * @param yOffset
	 *          scrolling status of this page
	 * @return true iff this view is currently in motion
	 */
	protected abstract boolean paint(Canvas c, int xOffset, float yOffset);
	
	/** @return the current maximum height the page's content uses */
	protected abstract int getCurrentContentHeight();

  /**
   * Overridable method that gets called every time the screen is touched.
   * 
   * @param xPosition
   *          absolute cursor position.
   * @param yPosition
   *          absolute cursor position.
   */
  protected abstract void handleTouchDown(float xPosition, float yPosition);

	/**
	 * Overridable method that gets called every time the screen is released.
	 * 
	 * @param xPosition
	 *          absolute cursor position.
	 * @param yPosition
	 *          absolute cursor position.
	 */
	protected abstract void handleTouchUp(float xPosition, float yPosition);

	/**
	 * Overridable method that gets called every time a click gets sure.
	 * 
	 * @param xPosition
	 *          absolute cursor position.
	 * @param yPosition
	 *          absolute cursor position.
	 */
	protected abstract void handleClick(float xPosition, float yPosition);
	
	protected void keepExtentOnScreen(int[] extent) {}

	@Override
	public void setParentingPageHost(IFlipPageHost container) {
		// A null host marks the page as not displayed; touch events then skip repainting, while
		// release handling and paint still need a host.
		this.container = container;
	}

	@Override
	public FlipHeader.AHeaderDrawable getHeader() {
		
		// Header that draws nothing and reports no further motion.
		return new FlipHeader.AHeaderDrawable() {
			
			@Override
			public boolean paint(Canvas c, int xOffset, int yOffset, float selectionPercentage) {

				return false;
			}
		};
	}
}
