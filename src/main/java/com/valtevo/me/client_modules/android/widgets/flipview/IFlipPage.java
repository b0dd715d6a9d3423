/*
 * Page contract on top of IFlipPageBase that adds a header drawable and an opacity flag. It also
 * lets a page say whether it accepts an IDragable and receive the coordinates where one entered.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

import com.valtevo.me.client_modules.android.widgets.FlipHeader;

public interface IFlipPage extends IFlipPageBase{
	
	public abstract FlipHeader.AHeaderDrawable getHeader();
	
	public abstract boolean isOpaque();
	
	public abstract boolean acceptsDragable(IDragable drag);
	
	public abstract void handleDragableEntered(IDragable drag, int x, int y);

	
}
