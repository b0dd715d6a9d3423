/*
 * Contract for blocks that can expand or collapse their visible content. Both calls return whether
 * the block accepted the command; a block already in, or moving toward, the requested state should
 * refuse.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

public interface IExpandingBlock
{
	//Methods
	
	/**
	 * Expands the currently shown contents of the block. Implementors should refuse to do anything
	 * if the block is already fully expanded or at least in the process of getting informed about
	 * its expansion.
	 * @return True if the block accepted the command, false otherwise.
	 */
	public boolean expand();
	
	/**
	 * Collapses the currently shown contents of the block. Implementors should refuse to do anything
	 * if the block is already fully collapsed or at least in the process of getting informed about
	 * its collapsion.
	 * @return True if the block accepted the command, false otherwise.
	 */
	public boolean compact();
}
