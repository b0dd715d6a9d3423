/*
 * Keeps the app's home-screen widgets alive and current as an Android service. On start it
 * launches the background ValtevoService and then runUpdate, which either refreshes every placed
 * widget or, if none remain, stops the background service and itself. Refreshing matches the
 * stored WidgetConfig records against the widget IDs the system reports, sets awake locks for the
 * services the widgets show, and queues each widget ID. A single worker thread drains that queue,
 * building RemoteViews off the main thread and posting them back through mainHandler. Position
 * updates from the plugin controller trigger another full refresh, and widgetListeners keeps one
 * event listener per widget.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class WidgetControlService extends Service implements IPositionUpdateListener {
	
	private static final boolean DEBUG = false;
	
	/**
	 * Intent extra marking a restart from a tap on the off view, which makes onStart show the
	 * please-wait view on all widgets first.
	 */
	private static final String RESTART_EXTRA = "restart";
	
	/**
	 * Set in onStart and cleared in onDestroy, so getActiveInstance returns null while no instance
	 * is started.
	 */
	private static WidgetControlService activeInstance = null;

	private Handler mainHandler = null;
	private SingleCPUThread updateThread = null;
	private Hashtable<Integer,WidgetListener> widgetListeners = new Hashtable<Integer, WidgetListener>();
	private WidgetRollator rollator = null;
	/**
	 * Widget IDs waiting for the updater. It is a set, so requesting the same widget twice before
	 * it is drawn yields one rebuild. It is guarded by its own monitor because updateWidget and
	 * the updater run on different threads.
	 */
	private HashSet<Integer> widgetsToUpdate = new HashSet<Integer>(3);
	private volatile boolean updaterScheduled = false;
	
	private Runnable updater = new Runnable() {
		public void run() {
			// Cleared on entry, and IDs added while the loop below runs are still drained by this
			// same loop.
			updaterScheduled = false;
			// With the screen off nothing is drawn, and the queued IDs stay in the set for a later
			// run.
			if (ScreenOnOffReceiver.isScreenOn()) {
				int currentID = -1;
				while (true) {
					synchronized (widgetsToUpdate) {
						Iterator<Integer> it = widgetsToUpdate.iterator();
						if (it.hasNext()) {
							// Takes one ID at a time under the lock and removes it only after its
							// view is built, so the set's lock is never held during a rebuild.
							currentID = it.next();
						} else {
							currentID = -1;
						}
					}

					if (currentID < 0) return;

					WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(WidgetControlService.this, currentID);
					if (widgetConfig != null) {
						// Points the widget's event listener at the service its stored config
						// names before the view is built.
						addListenerForWidget(currentID, widgetConfig.getServiceID());
					}
					RemoteViews updateView = WidgetViewFactory.buildUpdate(WidgetControlService.this, currentID);
					if (updateView != null) {
						// The view is applied on the thread that created mainHandler in onCreate,
						// not on the worker thread.
						mainHandler.post(new UpdateSetter(currentID, updateView));
					}
					synchronized (widgetsToUpdate) {
						widgetsToUpdate.remove(currentID);
					}
				}	
			} else {
				Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] updater aborted, screen is off.");
			}
		}
	};


	
	
	@Override 
	public void onCreate() {
		super.onCreate();
		rollator = new WidgetRollator(this);
		mainHandler = new Handler();
		// All widget rebuilds run on this one thread, so they never overlap.
		updateThread = new SingleCPUThread();
		new Thread(updateThread).start();
	}
	
	@Override
	public void onStart(final Intent intent, int startId) {
		activeInstance = this;
		ResourceTranslator.initExplicitly(this);
		
		if (intent != null && intent.hasExtra(RESTART_EXTRA)) {
			ComponentName componentName = new ComponentName(this, ValtevoAppWidgetProvider.class);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			widgetManager.updateAppWidget(widgetManager.getAppWidgetIds(componentName), WidgetViewFactory.buildPleaseWaitView(this));
			for (WidgetConfig config : WidgetPersistentData.getAllWidgetConfigs(this)) {
				WidgetConfig cleared = config.Clone();
				cleared.clearLastUpdate();
				WidgetPersistentData.setWidgetConfig(this, cleared.getWidgetID(), cleared);
			}
		} 

		// Starts ValtevoService and then runs runUpdate on a new thread, so onStart returns without
		// waiting for either.
		new Thread(new Runnable(){
			public void run() {
				ValtevoService.startService(WidgetControlService.this, new WidgetServiceConfig("widget"));
				runUpdate();
			}
		}).start();
		super.onStart(intent, startId);
	}
	
	@Override 
	public void onDestroy()  {
		activeInstance = null;
		// Undoes onCreate and updateAllWidgets: unregisters position updates, stops the rollator
		// and the worker thread, and drops every widget listener.
		PushPluginController.instance().removePositionUpdateListener(this);
		rollator.quit(this);
		updateThread.die();
		removeAllListeners();
		super.onDestroy();
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void handlePositionUpdate(Coord nuPosition) {
		// Each position update starts a new thread for a full refresh. Because runUpdate is
		// synchronized, these refreshes run one after another.
		new Thread(new Runnable() {
			public void run() {
				runUpdate();
			}
		}).start();
	}

	/**
	 * Queues the ID and schedules the shared updater only if none is pending. For example, calls
	 * for widgets 1, 2 and 3 in a row schedule one run that rebuilds all three.
	 */
	public void updateWidget(int widgetId) {
		synchronized (widgetsToUpdate) {
			widgetsToUpdate.add(widgetId);
		}
		if (!updaterScheduled) {
			updaterScheduled = true;
			updateThread.execute(updater);
		}
	}

	/**
	 * With at least one widget placed, it restarts the rollator if needed and refreshes all
	 * widgets. With none, it calls ValtevoService.stopService with the widget tag, drops listeners
	 * and stops itself. It ends the process only when stopService returned true and
	 * SYSTEM_EXIT_ON_SERVICE_END is set.
	 */
	protected synchronized void runUpdate() {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(this, ValtevoAppWidgetProvider.class));
		if (appWidgetIds.length > 0) {
			rollator.restartIfNecessary(this);
			updateAllWidgets();
		}
		
		if (appWidgetIds.length <= 0) {
			Log.i(AndroidSettings.LOG_TAG, "[WidgetControlService] no widgets left. Stopping.");
			boolean stopped = ValtevoService.stopService(false, "widget");
			removeAllListeners();
			stopSelf();
			if (stopped && AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END) {
				System.exit(-0x42);
			}
		}
	}
	
	/**
	 * Switches every widget to the off view before stopping, so the widgets remain tappable to
	 * restart this service.
	 */
	public void handleTurnOff() {
		stopAllWidgets();
		ValtevoService.stopService(false, "widget");
		removeAllListeners();
		stopSelf();
	}

	private void stopAllWidgets() {
		ComponentName componentName = new ComponentName(this, ValtevoAppWidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
		RemoteViews rv = new RemoteViews(this.getPackageName(), ResourceTranslator.getLayoutId("aq_widget_off"));
		rv.setTextViewText(ResourceTranslator.getWidgetId("widget_headline"), String.format(ResourceTranslator.getString(this, "widget_app_is_off"), ValtevoApplication.getAppName()));
		
		Intent restartIntent = new Intent(this, WidgetControlService.class);
		restartIntent.putExtra(RESTART_EXTRA, true);
		// A tap on the off view restarts this service with RESTART_EXTRA set, and onStart then
		// shows the please-wait view.
		PendingIntent pi = PendingIntent.getService(this, 0, restartIntent, 0);
		rv.setOnClickPendingIntent(ResourceTranslator.getWidgetId("widget"), pi);
		widgetManager.updateAppWidget(appWidgetIds, rv);
	}

	private class UpdateSetter implements Runnable {

		private final RemoteViews updateView;
		private final int widgetID;

		public UpdateSetter(int currentID, RemoteViews updateView) {
			widgetID = currentID;
			this.updateView = updateView;
		}

		public void run() {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(WidgetControlService.this);
			widgetManager.updateAppWidget(widgetID, updateView);
		}
	}
	
	private void updateAllWidgets() {
		Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] Updating all widgets...");
		if (!ScreenOnOffReceiver.isScreenOn()) {
			Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] ... aborted, screen is off.");
		}
		IPluginController ppc = PushPluginController.instance();
		// Registers for position updates again on every refresh. removeAllListeners then drops the
		// per-widget event listeners, which the updater adds back one widget at a time.
		ppc.addPositionUpdateListener(this);
		removeAllListeners();
		
		ComponentName componentName = new ComponentName(this, ValtevoAppWidgetProvider.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
		
		WidgetConfig[] allWidgetConfigs = WidgetPersistentData.getAllWidgetConfigs(this);
		
		Hashtable<Integer,WidgetConfig> prevConfigs = new Hashtable<Integer, WidgetConfig>();
		
		int i;
		// gather existing widget configs 
		for (i=allWidgetConfigs.length-1; i>=0; i--) {
			// Keyed by widget ID, and the loop runs backwards, so if two stored configs share an
			// ID the one earlier in the array is kept.
			prevConfigs.put(allWidgetConfigs[i].getWidgetID(), allWidgetConfigs[i]);
		}
		
		for (i=appWidgetIds.length-1; i>=0; i--) {
			int currentID = appWidgetIds[i];	
			prevConfigs.remove(currentID); // widget is still in use, so its config is kept
			
			long questionedServiceID = WidgetPersistentData.getServiceIDtoWidgetID(this, currentID);
			// Widgets with no assigned service get no awake lock and no update. Their config is
			// still kept, because it was already taken out of prevConfigs.
			if (questionedServiceID != Long.MIN_VALUE) {
				// set awake locks
				IService service = ppc.getServiceToId(questionedServiceID);
				if (service != null) {
					// removeWidgetConfig clears this same lock value of 16, so the two values must
					// match.
					ppc.setAwakeLocks(service, (byte) 16);
				}
				
				updateWidget(currentID);
			}
		}
		
		// remove unused configs
		if (prevConfigs.size() > 0) {
			Enumeration<WidgetConfig> elements = prevConfigs.elements();
			while (elements.hasMoreElements()) {
				WidgetConfig nextElement = elements.nextElement();
				Log.d(AndroidSettings.LOG_TAG, "[WidgetControlService] Removing seemingly unused widgetConfig: " + nextElement);
				// What is left belongs to widget IDs the system no longer reports. For example,
				// stored configs for widgets 3 and 5 with only 5 still placed leave 3 to be
				// removed.
				removeWidgetConfig(nextElement);
			}
		}
	}


	/**
	 * Clears the awake lock for the config's service, then deletes the stored config by writing
	 * null for its widget ID.
	 */
	private void removeWidgetConfig(WidgetConfig toRemove) {
		IPluginController ppc = PushPluginController.instance();
		IService service = ppc.getServiceToId(toRemove.getServiceID());
		if (service != null) {
			ppc.clearAwakeLocks(service, (byte) 16);
		}
		WidgetPersistentData.setWidgetConfig(this, toRemove.getWidgetID(), null);
	}

	/**
	 * Reuses the widget's listener if one exists. When the service ID changed, the listener is
	 * first unregistered from the controller, and it is registered again only if the new service
	 * is known.
	 */
	private void addListenerForWidget(int currentID, long serviceID) {
		synchronized (widgetListeners) {
			WidgetListener listener = null;
			if (!widgetListeners.containsKey(currentID)) {
				listener = new WidgetListener(this, currentID);
				widgetListeners.put(currentID, listener);
			} else {
				listener = widgetListeners.get(currentID);
			}
			IPluginController ppc = PushPluginController.instance();
			if (listener.getSubscriptionId() != serviceID) {
				ppc.removeEventListener(listener);
			}
			listener.setSubscriptionId(serviceID);
			IService owner = ppc.getServiceToId(serviceID);
			if (owner != null) {
				PushPluginController.instance().addEventListener(listener, owner);
			}
		}
	}

	/**
	 * Cleans up and unregisters every per-widget listener, then empties the map, all under the
	 * map's lock, so addListenerForWidget cannot add one midway.
	 */
	private void removeAllListeners() {
		IPluginController ppc = PushPluginController.instance();
		synchronized (widgetListeners) {
			Enumeration<Integer> keys = widgetListeners.keys();
			WidgetListener currentListener = null;
			while (keys.hasMoreElements()) {
				currentListener = widgetListeners.get(keys.nextElement());
				currentListener.cleanUp();
				ppc.removeEventListener(currentListener);
			}
			widgetListeners.clear();
		}
	}
	
	public static WidgetControlService getActiveInstance() {
		return activeInstance;
	}
}
