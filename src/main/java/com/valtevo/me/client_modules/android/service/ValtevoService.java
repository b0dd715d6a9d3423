package com.valtevo.me.client_modules.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import com.valtevo.me.client_modules.android.geocoder.AndroidGeoCoder;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.android.tools.AndroidPictureController;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.client.android.positiontrack.AndroidGPSPositionProvider;
import com.valtevo.trax.client.android.positiontrack.AndroidPositionProviderCellAlarms;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.HashMap;

/**
 * Runs the core for its clients (the GUI, the widgets, the widget configuration), one per tag.
 * The first client builds and starts the core (PushPluginController with the Android parts, the
 * push connection with the two position providers) and starts this as an Android service to keep
 * the process; the last one to leave stops it all. The lowest awake state of the clients goes to
 * the core (0 awake, 1 GUI in background, 2 screen off).
 */
public class ValtevoService extends Service
{
	private static final HashMap<String, AServiceConfiguration> clients = new HashMap<String, AServiceConfiguration>();

	/** the application context while the core runs, else null */
	private static Context context;
	private static TraXClient traXClient;
	private static SingleCPUThread positionThread;

	private static final ScreenOnOffListener screenListener = new ScreenOnOffListener()
	{
		public void screenStateChanged(Context c, boolean nowOn)
		{
			configurationUpdated();
		}
	};

	/**
	 * Records the client under its tag, replacing an earlier one with that tag, and starts the
	 * core if it is not running. Blocks while the core starts. A core start pulls the metadata of
	 * every channel; a new client of a running core has the channels listed in
	 * PluginOptions.UPDATE_SUBSCRIBED_CHANNELS pulled again.
	 */
	public static void startService(Context c, AServiceConfiguration config)
	{
		synchronized (clients)
		{
			boolean nuClient = clients.put(config.getClientTag(), config) == null;
			if (context == null)
			{
				startCore(c.getApplicationContext());
			}
			else if (nuClient)
			{
				PushPluginController ppc = PushPluginController.instance();
				for (long id : PluginOptions.UPDATE_SUBSCRIBED_CHANNELS)
				{
					CoreChannel channel = (CoreChannel) ppc.getServiceToId(id);
					if (channel != null) ppc.getChannelAnnotator().forceRepull(channel);
				}
			}
			configurationUpdated();
		}
	}

	/**
	 * Removes the client with the tag; when none is left, stops the core.
	 * @return true if no client is left and the core is stopped
	 */
	public static boolean stopService(boolean reset, String clientTag)
	{
		synchronized (clients)
		{
			clients.remove(clientTag);
			if (!clients.isEmpty())
			{
				configurationUpdated();
				return false;
			}
			if (context != null)
			{
				stopCore();
			}
			return true;
		}
	}

	/**
	 * Hands the lowest awake state of all clients to the core.
	 */
	public static void configurationUpdated()
	{
		synchronized (clients)
		{
			if (context == null) return;
			byte awakeState = 2;
			for (AServiceConfiguration client : clients.values())
			{
				awakeState = (byte) Math.min(awakeState, client.getMinimalAwakeState());
			}
			PushPluginController.instance().setAwakeState(awakeState);
		}
	}

	private static void startCore(Context app)
	{
		context = app;
		app.startService(new Intent(app, ValtevoService.class));

		PushPluginController ppc = PushPluginController.instance();
		AndroidGuiStorageHandler.init(app);
		IHttpRequestor requestor = new AndroidHttpRequestor2();
		ppc.init(AndroidGuiStorageHandler.instance(), requestor, new AndroidGeoCoder(app), new DevicePlatformHandler(app));
		ppc.setPictureController(new AndroidPictureController(app));

		traXClient = new TraXClient(ppc, requestor);
		positionThread = new SingleCPUThread();
		new Thread(positionThread, "positions").start();
		traXClient.addPositionProvider(new AndroidGPSPositionProvider(traXClient, positionThread, app));
		traXClient.addPositionProvider(new AndroidPositionProviderCellAlarms(traXClient, positionThread, app));

		ppc.start();
		traXClient.start();

		ScreenOnOffReceiver.instance().registerIfNecessary(app);
		ScreenOnOffReceiver.instance().addScreenOnOffListener(screenListener);
	}

	private static void stopCore()
	{
		ScreenOnOffReceiver.instance().removeScreenOnOffListener(screenListener);
		traXClient.stop();
		positionThread.die();
		PushPluginController.instance().stop();
		context.stopService(new Intent(context, ValtevoService.class));
		positionThread = null;
		traXClient = null;
		context = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// the clients start the core again if the process is restarted
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** tells the core this device's id */
	private static class DevicePlatformHandler implements IPlatformHandler
	{
		private final String deviceId;

		DevicePlatformHandler(Context c)
		{
			deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		public String getDeviceIdentification()
		{
			return deviceId;
		}
	}
}
