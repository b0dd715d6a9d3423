/*
 * Callback that receives the page which has just become focused.
 */
package com.valtevo.me.client_modules.android.widgets.flipview;

public interface IPageFocusListener {
	
	public void pageFocusChanged(IFlipPageBase focusedPage);
	
}
