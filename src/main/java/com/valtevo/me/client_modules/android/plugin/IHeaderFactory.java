package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;

/**
 * Makes a new header for each screen or row.
 */
public interface IHeaderFactory
{
	/** @return a new header for the screen, or null for none */
	public IHeader createHeader(Activity a);
}
