package com.valtevo.me.client_modules.android.plugin.standalone;

import android.app.Activity;

import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IHeaderFactory;

/**
 * The default header factory: a new StandaloneHeader for each screen.
 */
public class StandAloneHeaderFactory implements IHeaderFactory
{
	public IHeader createHeader(Activity a)
	{
		return new StandaloneHeader(a);
	}
}
