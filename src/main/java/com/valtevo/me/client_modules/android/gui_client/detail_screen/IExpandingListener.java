package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.IExpandingBlock;

/**
 * Listener for the expansion of expanding blocks.
 */
public interface IExpandingListener {
	/**
	 * Will be called before the given expanding block will be expanded.
	 * 
	 * @param child The block which will be expanded.
	 */
	public boolean beforeExpanding(IExpandingBlock child);
}
