package com.valtevo.me.client_modules.android.plugin;

import android.view.View;

/**
 * A footer view that a screen puts into its footer_spacer and drives through its lifecycle.
 */
public interface IFooter
{
	public View getView();

	/** Must be called in Activity#onResume(). */
	public void onResume();

	/** Must be called in Activity#onPause(). */
	public void onPause();

	public void cleanUp();
}
