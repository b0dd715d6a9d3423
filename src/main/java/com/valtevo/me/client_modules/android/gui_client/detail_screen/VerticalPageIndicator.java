/*
 * A slim view that shows one bar per item stacked over its full height, with the current item
 * highlighted. setItemCount and setCurrentItem change what is drawn. appear and hide fade the bars
 * by animating an alpha that onDraw applies and advances on each frame. appear and hide may be
 * called from any thread: off the UI thread they post a runnable, so state and the interpolator
 * are only touched on the UI thread.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.Interpolators;

/**
 * A simple view class with a dynamic height for indicating
 * the selected position of items in a list where there are so many
 * that not all can be displayed. Instead an overview is needed. This
 * class does just that. Initialize it with a given minimum width, then
 * set the number of items and the current item, and that's it.
 * 
 */
public class VerticalPageIndicator extends View {

	protected static final int CONTENT_ALPHA = 130;

	private int count = 1;
	private int currentIndex = 0;

	/**
	 * Default duration of the appear and hide animations, in nanoseconds.
	 */
	private static final long DEFAULT_APPEAR_DURATION = 600000000;
	private long appearDuration = DEFAULT_APPEAR_DURATION;
	private long hideDuration = DEFAULT_APPEAR_DURATION;

	Interpolators.PowerInterpolator alphaInterpolator = null;
	private Runnable appearer = new Runnable() {
		@Override
		public void run() {
			doAppear();
		}
	};
	private Runnable hider = new Runnable() {
		@Override
		public void run() {
			doHide();
		}
	};
	private int maxAlpha = CONTENT_ALPHA;
	/**
	 * The view starts fully transparent, so nothing shows until appear is called.
	 */
	private int currentAlpha = 0; // start hidden

	private Paint readPaint;
	private Paint readPaintRim;
	private Paint unreadPaint;
	private Paint unreadPaintRim;
	private int minIndicatorWidth;
	private State state = State.HIDDEN;


	public VerticalPageIndicator(Context context, int minIndicatorWidth) {
		super(context);
		this.minIndicatorWidth = minIndicatorWidth;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		readPaint = new Paint();
		readPaint.setColor(PluginColors.eventReadIndicator_read);
		readPaintRim = new Paint();
		readPaintRim.setColor(PluginColors.eventReadIndicator_read_rim);
		readPaintRim.setStyle(Paint.Style.STROKE);

		unreadPaint = new Paint();
		unreadPaint.setColor(PluginColors.eventReadIndicator_unread);
		unreadPaintRim = new Paint();
		unreadPaintRim.setColor(PluginColors.eventReadIndicator_unread_rim);
		unreadPaintRim.setStyle(Paint.Style.STROKE);
	}


	/**
	 * Sets the number of items to display. Also calls invalidate().
	 * 
	 * @param count The number of items.
	 */
	public void setItemCount(int count) {
		this.count = count;
		invalidate();
	}


	/**
	 * Sets the item which is to be selected. Also calls invalidate().
	 * 
	 * @param currentIndex The zero based index of the current item.
	 */
	public void setCurrentItem(int currentIndex) {
		// Clamps the index into the item range. With count 5, an index of 7 becomes 4 and an index
		// of -2 becomes 0.
		if (currentIndex < 0) {
			this.currentIndex = 0;
		}
		else {
			if (currentIndex >= count) {
				this.currentIndex = count - 1;
			}
			else {
				this.currentIndex = currentIndex;
			}
		}

		invalidate();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width comes from measureWidth, while the height always takes the size from the spec,
		// whatever its mode.
		setMeasuredDimension(measureWidth(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}


	/**
	 * With EXACTLY the spec size is used. Otherwise minIndicatorWidth is used, capped by the spec
	 * under AT_MOST. For example, a minimum of 12 with AT_MOST 8 gives 8, and with UNSPECIFIED
	 * gives 12.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		}
		else {
			result = minIndicatorWidth;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// The height is split evenly between the items. For example, 300 pixels and 4 items give
		// 75-pixel bars.
		float itemHeight = (float) getHeight() / count;
		final int width = getWidth();
		float currentY = 0;

		// Bars are painted with the alpha from the previous frame. The interpolator is sampled
		// only after drawing, for the next frame.
		unreadPaint.setAlpha(currentAlpha);
		unreadPaintRim.setAlpha(currentAlpha);
		readPaint.setAlpha(currentAlpha);
		readPaintRim.setAlpha(currentAlpha);

		for (int i = 0; i < count; i++) {
			// The current item gets the unread fill plus its stroked rim. Every other item gets
			// only the read fill.
			if (i == currentIndex) {
				canvas.drawRect(0, currentY, width, currentY + itemHeight, unreadPaint);
				canvas.drawRect(0, currentY, width, currentY + itemHeight, unreadPaintRim);
			}
			else {
				canvas.drawRect(0, currentY, width, currentY + itemHeight, readPaint);
			}
			currentY += itemHeight;
		}

		if (alphaInterpolator != null) {
			long current = System.nanoTime();
			currentAlpha = (int) alphaInterpolator.getValue(current);
			// The interpolator is dropped once the end time has passed, which stops the
			// postInvalidate loop.
			if (current > alphaInterpolator.getEndX()) {
				alphaInterpolator = null;
			}

			// The state leaves HIDING or APPEARING on the first animated frame, while the alpha
			// keeps changing until the interpolator ends.
			if (state == State.HIDING) {
				state = State.HIDDEN;
			}
			else if (state == State.APPEARING) {
				state = State.VISIBLE;
			}

			this.postInvalidate();
		}
	}


	public long getAppearDuration() {
		return appearDuration;
	}


	public void setAppearDuration(long appearDuration) {
		this.appearDuration = appearDuration;
	}


	public long getHideDuration() {
		return hideDuration;
	}


	public void setHideDuration(long hideDuration) {
		this.hideDuration = hideDuration;
	}


	private void doAppear() {
		// Repeated appear calls are ignored while visible or appearing, so the fade is not
		// restarted.
		if (state == State.VISIBLE || state == State.APPEARING) {
			return;
		}

		long start = System.nanoTime();
		// The fade always starts from alpha 0 and rises quadratically to getMaxAlpha over
		// appearDuration nanoseconds. It does not start from currentAlpha.
		alphaInterpolator = new Interpolators.PowerInterpolator(2, 0, getMaxAlpha(), start, start + getAppearDuration());
		state = State.APPEARING;
		invalidate();
	}


	private void doHide() {
		if (state == State.HIDING || state == State.HIDDEN) {
			return;
		}

		long start = System.nanoTime();
		// Mirrors doAppear, fading from the current alpha (getMaxAlpha once fully shown) down to 0
		// over hideDuration nanoseconds, so a hide during the fade-in does not jump to full alpha.
		alphaInterpolator = new Interpolators.PowerInterpolator(2, currentAlpha, 0, start, start + getHideDuration());
		state = State.HIDING;
		invalidate();
	}


	public void appear() {
		// Off the UI thread, the prepared runnable is posted so doAppear runs on the UI thread.
		if (Utilities.inUiThread()) {
			doAppear();
		}
		else {
			this.post(appearer);
		}
	}


	private enum State {
		HIDING,
		APPEARING,
		HIDDEN,
		VISIBLE
	}


	public void hide() {
		if (Utilities.inUiThread()) {
			doHide();
		}
		else {
			this.post(hider);
		}
	}


	/**
	 * The maximum alpha value the indicator will paint itself on.
	 * 
	 * @return A value from 0 to 255.
	 */
	public int getMaxAlpha() {
		return maxAlpha;
	}
}
