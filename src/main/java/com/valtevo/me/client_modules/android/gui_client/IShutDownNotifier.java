package com.valtevo.me.client_modules.android.gui_client;

/**
 * Told on the UI thread when the core stop it asked for has finished.
 */
public interface IShutDownNotifier
{
	public void coreShutDownComplete();
}
