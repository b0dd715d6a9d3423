/*
 * Hosts a real Android View inside a list row that is painted by hand. setContentView wraps the
 * view in a TranslatingViewGroup, adds it to a given root ViewGroup and hides it. Layout measures
 * the view at the row's content width, and doPaint draws it onto the row's canvas at the row's
 * top-left corner. Touch events are shifted into the view's coordinates using the top from the
 * last paint, checked for row clicks and passed on, while key and trackball events go straight to
 * the view. Invalidations raised inside the view are sent back to the containing list, and
 * postInvalidate forces a new measure before the next paint.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

public abstract class AViewContainerRow extends AAnimatedRow {

	/** pixel height of the contained view */
  protected int viewHeight = -1;

	/*
	 * Listener related attributes... =========================================
	 */
  /** raw screen position of the last touch down */
  protected float downRawX;
  private float downRawY;
	
	/** the contained view */
  protected View view;
	
	/** Was selected during last repaint */
  protected boolean wasSelected = false;
	
	/** to make the contained view layoutifyable we need to set the layout params of the containing root view. But the base view setLayoutParams() method is final so we need to emulate a ViewGroup, which can be changed and redirects the relevant calls to the root view. */ 
  protected TranslatingViewGroup translatingViewGroup;
  
  /** the containing virtual root view */
  protected ViewGroup rootView;
	
	/** the desired container height */
	private int rootHeight;
	
	/**
	 * Row top from the last doPaint, which onTouchEvent subtracts from event y; it is 0 before the
	 * first paint.
	 */
	private int lastPaintTop;

	@Override
  protected int getContentHeight() {

    return viewHeight;
  }

  /**
   * Sets the contained view and adds it to the given root view.
   * 
   * @param content
   *          the view to show
   * @param rootView
   *          where to add the contained view
   */
  protected void setContentView(View content, ViewGroup rootView) {

		view = content;
		translatingViewGroup = new TranslatingViewGroup(content.getContext());
		translatingViewGroup.setLayoutParams(new LinearLayout.LayoutParams(rootView.getLayoutParams()));
		translatingViewGroup.addView(view);
    this.rootView = rootView;
		this.rootView.addView(translatingViewGroup);

    rootHeight = rootView.getHeight();

    // GONE keeps the root's own layout from showing the view; it is drawn through doPaint instead.
    view.setVisibility(android.view.View.GONE);
    
    // Subclass hook; it runs after the view is attached and before the layout is marked dirty.
    onPostSetContentView();
    this.layoutDirty = true;
  }

  protected void onPostSetContentView() {}

	/**
	 * Layouts the content view to conform to the given maximum width.
	 * 
	 * @param rowContentWidth
	 *          maximum width of the content
	 */
	@Override
	protected void doLayout(int rowContentWidth) {
		layoutViewTexture(rowContentWidth);
	}

	@Override
  protected boolean doPaint(Canvas c, int xOffset, int topY, int right, boolean clipped, boolean selected) {

		boolean repaintRequired = false;
		lastPaintTop = topY;

		if (touched || selected) selected = true;
		// The view is invalidated only when the selection flips, so it can redraw its pressed
		// look.
		if (selected != wasSelected) {
			view.invalidate();
			wasSelected = selected;
		}

		// Clips to the row's height, fills the selection or plain background, and translates so
		// the view's 0,0 lands on the row's top-left corner; restore undoes the clip and
		// translation before the separator is drawn.
		c.save(Canvas.ALL_SAVE_FLAG);
		c.clipRect(xOffset, topY, xOffset + right, topY + getHeight(false));
		c.drawColor(selected ? PluginColors.selectionColor : PluginColors.background);
		c.translate(xOffset, topY);
		view.draw(c);
		c.restore();
		
		drawSeparator(c, xOffset, topY, right);

		return repaintRequired;
	}

  /**
   * Measures the row's contained view and marks the layout dirty if its height changed.
   * 
   * @param rowContentWidth
   *          maximum width of the content
   */
  protected void measureViewTexture(int rowContentWidth) {
		
    // Width may be at most the row content width, for example up to 480 px when 480 is passed;
    // height uses mode 0, which Android defines as UNSPECIFIED, so the view chooses its own
    // height.
    int spQueryContentWidthSpec =
				View.MeasureSpec.makeMeasureSpec(rowContentWidth, View.MeasureSpec.AT_MOST);
		int spQueryContentHeightSpec =
				View.MeasureSpec.makeMeasureSpec(rootHeight, View.MeasureSpec.UNSPECIFIED);

		view.measure(spQueryContentWidthSpec, spQueryContentHeightSpec);
		int nuViewHeight = view.getMeasuredHeight();
		// A height change, for example from 120 to 150 px, marks the layout dirty; an unchanged
		// height keeps any earlier dirty flag.
		layoutDirty |= (viewHeight != nuViewHeight);
		viewHeight = nuViewHeight;
  }

  protected void layoutViewTexture(int rowContentWidth) {

  	measureViewTexture(rowContentWidth);
    // Laid out at its measured size at 0,0; doPaint supplies the real position by translating the
    // canvas.
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  /** Calls for reevaluation of the layout and refresh the texture during next paint command. */
  protected void scheduleTextureRefresh() {

    this.layoutDirty = true;
  }

	/**
	 * Handles the row's click detection and forwards the event, translated into the contained
	 * view's coordinates, to the contained view.
	 * 
	 * @param event
	 *          The motion event.
	 * @return the contained view's result, false if there is no contained view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean ret = false;
		if (view != null) {
			int action = event.getAction();
			// Example: with the row painted at top 500, a touch at y 530 reaches the view at y 30.
			float newY = event.getY() - lastPaintTop;
			float newX = event.getX();
			MotionEvent translatedEvent = MotionEvent.obtain(event);
			translatedEvent.setLocation(newX, newY);
			// The view sees every event first, in its own coordinates; a touch down that one of its
			// controls (a button, say) takes is that control's, not a row click. The view's own
			// clickable flag, which setOnClickListener(null) raises, is set aside for the down.
			boolean viewClickable = view.isClickable();
			if (action == MotionEvent.ACTION_DOWN) view.setClickable(false);
			ret = view.dispatchTouchEvent(translatedEvent);
			translatedEvent.recycle();
			view.setClickable(viewClickable);

	    // Button touch down?
			if (action == MotionEvent.ACTION_DOWN) {

				// Raw screen coordinates are kept so the click tolerance measures finger movement
				// on the screen, whatever the row's position.
				downX = event.getX();
				downRawX = event.getRawX();
				downY = event.getY();
				downRawY = event.getRawY();

        touchDownTime = System.currentTimeMillis();

        if (clickListener != null && !ret) {

          // Within this method, touched is set only when a click listener exists and the view
          // left the touch down to the row, which the onClicked call below relies on.
          setNowTouched(true);
        }
			}
      // Moved around? Clicking is impossible...
			if (action == MotionEvent.ACTION_MOVE) {

        if (!countsAsClick(event)) {

          setNowTouched(false);
        }
			}
			// The click is checked before touched is reset below; in the other order no click
			// would ever fire.
			if (touched && action == MotionEvent.ACTION_UP && countsAsClick(event)) {

				clickListener.onClicked(this);
			}
			
			// Button released?
			if (touched && (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)) {

				setNowTouched(false);
			}

		}

		return ret;
	}
	
	@Override
	protected boolean countsAsClick(MotionEvent event) {

    // A click needs the finger within CLICK_TOLERANCE px of the down point on screen and a release
    // under 300 ms.
    return PointF.length(event.getRawX() - downRawX, event.getRawY() - downRawY) < GuiSettings.CLICK_TOLERANCE
        && System.currentTimeMillis() - touchDownTime < CLICK_TIME;
  }

	/**
	 * Forwards a key down event to the contained view.
	 * 
	 * @param keyCode  the value in event.getKeyCode().
	 * @param event  Description of the key event.
	 * @return true if the contained view handled the event.
	 */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Key down and key up both go through dispatchKeyEventPreIme and then, unless that took the
		// key, the view's normal key handling; a content view must be set, since there is no null
		// check.
		return view.dispatchKeyEventPreIme(event) || view.dispatchKeyEvent(event);
	}	
	
	/**
	 * Forwards a key up event to the contained view.
	 * 
	 * @param keyCode  the value in event.getKeyCode().
	 * @param event  Description of the key event.
	 * @return true if the contained view handled the event.
	 */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {

		return view.dispatchKeyEventPreIme(event) || view.dispatchKeyEvent(event);
	}
	
	/**
	 * Forwards a trackball event to the contained view.
	 * 
	 * @param event  Description of the trackball event.
	 * @return true if the contained view handled the event.
	 */
  @Override
  public boolean onTrackballEvent(MotionEvent event) {
		
		// Passed on unchanged, without the y shift used for touch events.
		return view.dispatchTrackballEvent(event);
	}

	@Override
	protected void doCleanUp() {

    // Detaches the wrapper; afterwards onTouchEvent returns false, and setContentView is needed
    // again before painting.
    rootView.removeView(translatingViewGroup);
    view = null;
    translatingViewGroup = null;
		rootView = null;
	}

	@Override
	public void postInvalidate() {
		
		// Marks the layout dirty first so the next paint measures the view again.
		scheduleTextureRefresh();
		super.postInvalidate();
	}

	/**
	 * a LinearLayout that calls back AViewContainerRow::invalidateChildInParent(...)
	 */
	private class TranslatingViewGroup extends LinearLayout {

		public TranslatingViewGroup(Context context) {
	    super(context);
    }

		public TranslatingViewGroup(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public ViewParent invalidateChildInParent(int[] location, Rect dirty) {

			// Returning null ends Android's walk up the parent chain; the row handles the request
			// instead.
			AViewContainerRow.this.invalidateChildInParent(location, dirty);
			return null;
		}
	}
	
	protected void invalidateChildInParent(int[] location, Rect dirty) {
		
		// Asks the containing list, if the row is attached to one, to repaint.
		if (containerList != null) containerList.invalidateMe(null);
	}
}
