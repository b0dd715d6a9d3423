package com.valtevo.me.client_modules.android.gui_client;

/**
 * A page that turns with the compass bearing.
 */
public interface IOrientationProcessor
{
	public void orientationChanged(float bearing);
}
