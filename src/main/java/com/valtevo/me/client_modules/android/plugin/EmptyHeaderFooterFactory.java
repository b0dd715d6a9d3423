package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;

/**
 * The default footer factory: screens get no footer.
 */
public class EmptyHeaderFooterFactory implements IFooterFactory
{
	public IFooter createFooter(Activity a)
	{
		return null;
	}
}
