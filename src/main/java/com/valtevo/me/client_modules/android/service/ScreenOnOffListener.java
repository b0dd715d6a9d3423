/*
 * Callback for screen changes, given the broadcast's context and whether the screen is now on.
 */
package com.valtevo.me.client_modules.android.service;

import android.content.Context;

public interface ScreenOnOffListener
{
	public void screenStateChanged(Context c, boolean nowOn);
}
