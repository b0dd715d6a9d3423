package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

/**
 * Lets an embedding app follow the lifecycle, keys and unknown dialog ids of every plugin screen.
 */
public interface IPluginActivityCallbackReceiver
{
	public void handleActivityCreated(Activity a);

	public void handleActivityResumed(Activity a);

	public void handleActivityPaused(Activity a);

	public void handleActivityStopped(Activity a);

	public void handleActivityDestroyed(Activity a);

	/** @return true if the key was consumed */
	public boolean handlePostOnKeyDown(Activity a, int keyCode, KeyEvent e);

	/** @return the dialog for the id, or null if it is not one of the receiver's */
	public Dialog handleOnCreateDialog(Activity a, int id);
}
