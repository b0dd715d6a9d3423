/*
 * A button on a channel page of the overview: it occupies one cell of the page's grid and paints
 * itself there. While the user drags it, it is painted at the finger instead, and FlipView can
 * hand it to a neighbour page as an IDragable.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.valtevo.me.client_modules.android.widgets.FlipView;

public abstract class MovableButton implements FlipView.IDragable {

	/** the button's cell in page coordinates */
	protected final Rect cell = new Rect();

	protected boolean pressed = false;
	protected boolean selected = false;

	/** whether the user may drag the button to another place */
	protected abstract boolean isMovable();

	/**
	 * Paints the button with its cell's top left corner at (x, y).
	 */
	protected abstract void paint(Canvas c, int x, int y);

	protected void cleanUp() {
	}

	boolean contains(float x, float y) {
		return cell.contains((int) x, (int) y);
	}
}
