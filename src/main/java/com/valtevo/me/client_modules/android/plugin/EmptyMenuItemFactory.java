package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.view.Menu;

/**
 * The default menu decorator: no extra menu items.
 */
public class EmptyMenuItemFactory implements IMenuDecorator
{
	public void preAddMenuItems(Menu menu, Activity a)
	{
	}

	public void postAddMenuItems(Menu menu, Activity a)
	{
	}
}
