/*
 * Flip-view page that paints a colored rectangle and tracks vertical drags. handleTouchEvent
 * records the height of the press and measures the drag offset on each move. It passes moves and
 * releases to the overscroll listener and asks the parent VerticalFlipView to redraw the page.
 * Once the offset passes 50 pixels it reports a drag as started, and paint then marks the touch
 * point with a red circle; paint uses the bounds given to setBounds.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IOverscrollListener;
import com.valtevo.me.client_modules.android.widgets.IOverscrollable;
import com.valtevo.me.client_modules.android.widgets.flipview.IVFlipPage;
import com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView;

public class CommentPage implements IVFlipPage, IOverscrollable {
	private final VerticalFlipView daddy;
	private IOverscrollListener listener;
	
	protected FlipHeader.AHeaderDrawable pageHeader;

	private Paint p;

	private int color;
	
	private Rect bounds;

	/**
	 * downY is the press height and nowY the current offset from it; nowY is reset to 0 on any
	 * action other than down or move.
	 */
	private int downY = 0;
	private int nowY = 0;
	
	private Point touchPoint = new Point();
	
	private boolean dragDropStarted = false;

	public CommentPage(Activity owner, VerticalFlipView daddy, int color) {
		this.daddy = daddy;
		bounds = new Rect();
		this.color = color;
		
		p = new Paint();
		p.setStyle(Paint.Style.FILL);
		
		pageHeader = PluginLayout.pageHeaderFactory.createHeader(owner, "Comments");
	}
	
	@Override
	public boolean handleTouchEvent(MotionEvent toHandle) {
		touchPoint.x = (int) toHandle.getX();
		touchPoint.y = (int) toHandle.getY();
		
		if (toHandle.getAction() == MotionEvent.ACTION_DOWN) {
			downY = (int) toHandle.getY();
		} else if (toHandle.getAction() == MotionEvent.ACTION_MOVE) {
			// Example: a press at y=100 and a move to y=160 give nowY=60, which is above 50 and
			// starts the drag.
			nowY = (int) (toHandle.getY()-downY);
			
			if (listener != null) {
				// Moves with zero offset are not passed to the listener.
				if (nowY != 0) {
					listener.handleOverscrollEvent(toHandle);
				}
			}
		} else {
			// Any other action, such as up or cancel, ends the drag and is always passed to the
			// listener.
			nowY = 0;
			if (listener != null) {
				listener.handleOverscrollEvent(toHandle);
			}

			dragDropStarted = false;
		}
		
		daddy.invalidateMe(this);
		
		// a vertical drag of more than 50 pixels starts drag and drop
		if (!dragDropStarted && (Math.abs(nowY) > 50)) {
			dragDropStarted = true;
		}
		
		return dragDropStarted;
	}
	
	@Override
	public void paint(Canvas c, int offset) {
		p.setColor(color);
		// Scales the bottom coordinate, not the height: bounds from 100 to 500 give a rectangle
		// from 100 to 400.
		Rect r = new Rect(bounds.left, bounds.top, bounds.right, (int) (bounds.bottom*0.8));
		c.drawRect(r, p);
		
		if (dragDropStarted) {
			p.setColor(Color.RED);
			c.drawCircle(touchPoint.x, touchPoint.y, 15.0f, p);
		}
	}

	public void setParentingFlipView(FlipView daddy) {
		
	}

	@Override
	public void setParentingPageHost(FlipView daddy) {
		
	}

	@Override
	public void sizeChanged(int oldPageWidth, int oldPageHeight,
			int nuPageWidth, int nuPageHeight) {
		
	}
	
	@Override
	public int handleTrackBallInput(MotionEvent event) {
		return 0;
	}
	
	@Override
	public int handleKeyInput(int keyCode, KeyEvent event) {
		return 0;
	}

	/**
	 * After cleanUp the page must not be painted, since paint uses p.
	 */
	@Override
	public void cleanUp() {
		p = null;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
	}

	@Override
	public Rect getBounds() {
		return bounds;
	}

	@Override
	public void setOverscrollListener(IOverscrollListener listener) {
		this.listener  = listener;
	}

}
