package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.view.Menu;

/**
 * Adds app-specific menu items before and after a screen's own items.
 */
public interface IMenuDecorator
{
	public void preAddMenuItems(Menu menu, Activity a);

	public void postAddMenuItems(Menu menu, Activity a);
}
