/*
 * Callbacks a page receives from its FlipView host: attachment through setParentingPageHost, size
 * changes, touch input (answered with a boolean), trackball and key input (answered with an int),
 * painting shifted by a horizontal offset, and cleanUp.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.widgets.FlipView;

public interface IFlipPageBase {
	
	public abstract void setParentingPageHost(FlipView np);
	
	public abstract void sizeChanged(int nw, int nh, int pw, int ph);
	
	public abstract boolean handleTouchEvent(MotionEvent event);
	
	public abstract int	handleTrackBallInput(MotionEvent motion);

	public abstract int handleKeyInput(int keycode, KeyEvent event);
	
	public abstract void cleanUp();

	
	
	public abstract void paint(Canvas c, int offsetX);
	
}
