/*
 * A flip page that can also report whether it has been read.
 */
package com.valtevo.me.client_modules.android.widgets;

public interface IReadableFlipPage extends FlipView.IFlipPage {

	/**
	 * Returns {@code true} if the page was read.
	 * 
	 * @return Value as described.
	 */
	boolean isRead();
}
