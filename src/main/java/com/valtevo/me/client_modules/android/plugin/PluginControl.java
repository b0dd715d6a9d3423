/*
 * Entry points a host app calls to set up and drive the plugin. applyLayout runs a one-time
 * reflective modifier, then the basic layout, then an optional layout modifier, so later steps can
 * override earlier values. applyBrandingSpecifics moves branding between storage and
 * DefaultOptions. The start and stop methods run ValtevoService calls on new threads so the caller
 * is not blocked.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.IShutDownNotifier;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.shared.DefaultOptions;

import java.lang.reflect.Method;

/**
 * Controlling class that applies AndroidGUI-typical layout and use of plugin modification classes.
 * You must call {@link #applyLayout(Context)} whenever a context is started that uses ValtevoService functions for correct layout.
 *
 */
public class PluginControl 
{

	/**
	 * Process-wide, and set even when loading the modifier fails, so reflection is tried at most
	 * once.
	 */
	private static boolean modifiersAlreadyReset = false;
	
	private PluginControl()
	{
	}
	
	public static void applyLayout(Context c)
	{
		resetPluginModificators(c);
		BasicLayout.applyLayout(c);
		if (PluginOptions.getLayoutModifer() != null)
		{
			PluginOptions.getLayoutModifer().modifyValtevoLayout(c);
		}
	}
	
	private static void resetPluginModificators(Context c)
	{
		if (!modifiersAlreadyReset)
		{
			try
			{
				// The class name comes from a string resource; a missing resource or class ends up
				// in the catch below and is only logged.
				String modifierClassName = c.getResources().getString(ResourceTranslator.getStringId("valtevo_plugin_modifier"));
				Class<?> modClass = Class.forName(modifierClassName);
				Method[] declaredMethods = modClass.getDeclaredMethods();
				int i = 0;
				// Declared methods come in no guaranteed order; zero-parameter ones get no
				// arguments, one-parameter ones get the Context, and others are skipped.
				// invoke(null, ...) needs static methods, and any throw ends the loop, e.g. a(),
				// b(Context), c(int, int) give i == 2.
				for (Method m : declaredMethods)
				{
					int params = m.getParameterTypes().length; 
					if (params == 0)
					{
						m.invoke(null);
						i++;
					}
					else if (params == 1)
					{
						m.invoke(null, c);
						i++;
					}
				}
				Log.i("valtevo", "[PluginControl] Used PluginModifier: "+modifierClassName+", called " + i +" methods");
			}
			catch (Exception e)
			{
				Log.i("valtevo", "[PluginControl] No external plugin modifier found.");
				Log.d("valtevo", "[PluginControl] Exception: "+e);
			}
			
			modifiersAlreadyReset = true;
		}
	}
	
	public static void applyBrandingSpecifics(Activity valtevoActivity)
	{
		AndroidGuiStorageHandler.init(valtevoActivity);
		// init must run first because instance() is used right after; the branding read from
		// storage is written straight back.
		DefaultOptions.BRANDING = AndroidGuiStorageHandler.instance().getBranding();
		AndroidGuiStorageHandler.instance().storeBranding(DefaultOptions.BRANDING);
	}

	/**
	 * starts the Valtevo back-end asynch. Does nothing if <tt>PluginOptions.AUTO_STOP_BACKEND</tt> is set to <code>false</code>.
	 * You can call this method in the onCreate() method of your Activity.
	 * @param c the Activity or other Context
	 */
	public static void startValtevoBackendAsynch(Context c)
	{
		if (PluginOptions.AUTO_STOP_BACKEND)
		{
			// Each call starts a new thread, so repeated calls each ask ValtevoService to start.
			new Thread(new BackendStarter(c)).start();
		}
	}
	
	/**
	 * stops the Valtevo back-end asynch. Does <b>not</b> check the <tt>PluginOptions.AUTO_STOP_BACKEND</tt> variable.
	 * You can call this method in the onDestroy() method of your Activity.
	 * @param c the Activity or other Context
	 */
	public static void stopValtevoBackendAsynch(Context c)
	{
		// Always passes false for reset.
		new Thread(new BackendStopper(false, c)).start();
	}


	private static class BackendStarter implements Runnable
	{
		
		private final Context context;
		
		public BackendStarter(Context screen) 
		{
			context = screen;
		}

		@Override
		public void run() 
		{
			ValtevoService.startService(context, new GuiServiceConfiguration());
		}
		
	}
	
	private static class BackendStopper implements Runnable
	{

		private final boolean reset;
		private final Context context;
		
		public BackendStopper(boolean reset, Context c) 
		{
			this.reset = reset;
			context = c;
		}

		@Override
		public void run() 
		{
			// The process exits with status -68 only when stopService returns true and
			// AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END is set; otherwise a waiting screen is told.
			if (ValtevoService.stopService(reset, "GUI") && AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END)
			{
				System.exit(-68);
			}
			if (context instanceof IShutDownNotifier)
			{
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						((IShutDownNotifier) context).coreShutDownComplete();
					}
				});
			}
		}
		
	}
	
}
