/*
 * Host side of the page contract: an IValtevoViewHost that can repaint a rectangle in its own
 * coordinates, or one whole given page.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

import com.valtevo.me.client_modules.android.widgets.IValtevoViewHost;

public interface IFlipPageHostBase extends IValtevoViewHost {
	
	public abstract void invalidateInMyCoordinates(int x, int y, int w, int h);
	
	public abstract void invalidateMe(IFlipPageBase who);
	
}
