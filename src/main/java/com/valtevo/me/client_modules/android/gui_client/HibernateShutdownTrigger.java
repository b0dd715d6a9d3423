/*
 * Listens to plugin status updates as a single registered instance. When the status turns to
 * hibernating while no GUI screen is in front, it posts a job to the main thread that closes the
 * activities and stops the backend asynchronously.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.os.Handler;
import android.os.Looper;

import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;

/**
 * Shuts the GUI down when the core starts hibernating while no screen is in front: closes all
 * screens and ends the GUI's client of the backend.
 */
public class HibernateShutdownTrigger implements IPluginStatusListener
{
	private static HibernateShutdownTrigger theInstance;

	private boolean wasHibernating = false;

	public static synchronized void registerHibernateShutdownListenerIfNecessary()
	{
		// The synchronized null check means repeated calls register only one listener.
		if (theInstance == null)
		{
			theInstance = new HibernateShutdownTrigger();
			PushPluginController.instance().addPluginStatusListener(theInstance);
		}
	}

	public void receiveStatusUpdate(IPluginStatus newStatus)
	{
		boolean hibernating = newStatus.isHibernating();
		boolean started;
		synchronized (this)
		{
			// Only the change from not hibernating to hibernating counts, so repeated hibernating
			// updates leave started false.
			started = hibernating && !wasHibernating;
			wasHibernating = hibernating;
		}
		if (started && !GuiServiceConfiguration.foreground)
		{
			// Updates may arrive on any thread, so the shutdown is posted to the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					ValtevoActivity.closeAllActivities();
					PluginControl.stopValtevoBackendAsynch(null);
				}
			});
		}
	}
}
