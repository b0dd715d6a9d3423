/*
 * Shows an Android View as a row drawn by a canvas-based container. The view is added to the root
 * view group but set GONE, so the root does not lay it out; setBounds measures and lays it out at
 * the row width. Each paint takes the view's drawing cache as a bitmap and draws it at the row
 * position, or draws the view straight onto the translated canvas when no bitmap is available.
 * Touch, key and trackball events are passed on to the view, with touch y shifted by the top of
 * the last paint.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.AqLog;

/**
 * Draws an external view
 */
public class ViewDrawable extends ADrawable implements IDrawable {
	/**
	 * One default paint shared by all instances, used only to draw the cached bitmap.
	 */
	private static final Paint texturePaint = new Paint();

	/** The view to display */
	protected View view;

	/**
	 * -1 until the first measure; reported by getHeight.
	 */
	protected int viewHeight = -1;

	/** The last y position it was painted at */
	private int lastPaintTop;

	protected boolean wasSelected = false;

	/**
	 * Root height captured when the view is attached; passed to measure with UNSPECIFIED mode.
	 */
	private int rootHeight;

	/**
	 * Set when content is attached, when the measured height changes and on refresh requests.
	 */
	private boolean layoutDirty = false;

	private Bitmap viewTexture;

	/**
	 * Creates a new {@link ViewDrawable}
	 * 
	 * @param rootView
	 *            the view on which this view will be attached
	 * @param layout
	 *            the layout of the view to display, may <b>not</b> be
	 *            <code>null</code>
	 */
	public ViewDrawable(ViewGroup rootView, View layout) {
		setContentView(layout, rootView);
	}

	protected void setContentView(View content, ViewGroup rootView) {
		view = content;
		view.setDrawingCacheBackgroundColor(PluginColors.background);
		// Consuming touches on the view itself keeps them from going further up the view tree.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		rootView.addView(view);
		rootHeight = rootView.getHeight();
		view.setVisibility(View.GONE);
		layoutDirty = true;
	}

	protected void measureViewTexture(int rowContentWidth) {
		// AT_MOST lets the view be narrower than the row; the UNSPECIFIED height lets it take its
		// full natural height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(rowContentWidth, View.MeasureSpec.AT_MOST);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(rootHeight, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		int nuViewHeight = view.getMeasuredHeight();
		AqLog.d(this, "Remeasured height: " + viewHeight + " -> " + nuViewHeight);
		// OR-ing keeps the flag set until something clears it.
		layoutDirty |= viewHeight != nuViewHeight;
		viewHeight = nuViewHeight;
	}

	protected void layoutViewTexture(int rowContentWidth) {
		measureViewTexture(rowContentWidth);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	protected void paintViewTexture() {
		view.setDrawingCacheEnabled(true);
		// May be null, in which case paint draws the view directly.
		viewTexture = view.getDrawingCache();
		view.setDrawingCacheEnabled(false);
	}

	protected void scheduleTextureRefresh() {
		layoutDirty = true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (view != null) {
			int action = event.getAction();
			float newY = event.getY() - lastPaintTop;
			float newX = event.getX();
			// obtain makes a copy, so moving its location leaves the caller's event unchanged; y
			// becomes relative to the top where the view was last drawn, x is passed as is.
			MotionEvent translatedEvent = MotionEvent.obtain(event);
			translatedEvent.setLocation(newX, newY);
			// the event is forwarded but always reported as not handled
			view.dispatchTouchEvent(translatedEvent);
			translatedEvent.recycle();
		}
		return handled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key down and up both go through dispatchKeyEventPreIme and then, unless that took the key,
		// the view's normal key handling; keyCode is not used.
		return view.dispatchKeyEventPreIme(event) || view.dispatchKeyEvent(event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return view.dispatchKeyEventPreIme(event) || view.dispatchKeyEvent(event);
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return view.dispatchTrackballEvent(event);
	}

	public void postInvalidate() {
		scheduleTextureRefresh();
		super.invalidated();
	}

	@Override
	public boolean paint(Canvas c, int xOffset, int topY, boolean quickMode) {
		boolean repaintRequired = false;
		lastPaintTop = topY;
		
		// The cached bitmap is fetched again on every paint; the result is always false.
		paintViewTexture();
		
		int contentWidth = c.getWidth();

		if (viewTexture == null || viewTexture.isRecycled()) {
			c.save(Canvas.ALL_SAVE_FLAG);
			// Direct drawing is clipped to the full canvas width and the measured view height
			// below topY.
			c.clipRect(xOffset, topY, xOffset + contentWidth, getHeight() + topY);
			c.translate(xOffset, topY);
			view.draw(c);
			c.restore();
		} else {
			c.drawBitmap(viewTexture, xOffset, topY, texturePaint);
		}

		return repaintRequired;
	}

	@Override
	public void cleanUp() {
		// Takes the view out of the root it was added to, then drops the references.
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view = null;
		viewTexture = null;
		super.cleanUp();
	}

	@Override
	public int getHeight() {
		return viewHeight;
	}
	
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// Relayout uses the new bounds' width, which also remeasures the height.
		layoutViewTexture(right - left);
	}
}
