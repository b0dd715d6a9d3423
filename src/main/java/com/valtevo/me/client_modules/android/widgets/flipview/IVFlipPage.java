/*
 * Page variant placed by explicit bounds, set as four edges and read back as a Rect.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

import android.graphics.Rect;

public interface IVFlipPage extends IFlipPageBase {

	public abstract void setBounds(int left, int top, int right, int bottom);
	
	public abstract Rect getBounds();
	
}
