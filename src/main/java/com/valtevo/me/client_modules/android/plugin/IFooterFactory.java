package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;

/**
 * Makes the footer of each screen.
 */
public interface IFooterFactory
{
	/** @return a new footer for the screen, or null for none */
	public IFooter createFooter(Activity a);
}
