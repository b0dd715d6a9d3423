/*
 * Drives a timer that advances which event each home-screen widget shows. A repeating elapsed-time
 * alarm broadcasts to this receiver every ten seconds while the screen is on and at least one
 * widget config exists; screen-off stops the alarm and screen-on restarts it. Each tick advances
 * every present widget's event index unless it was touched in the last 30 seconds, drops the
 * configs of widgets that no longer exist, then redraws through the active WidgetControlService or
 * starts that service. quit must be called with a Context that can unregister this receiver.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.valtevo.me.client_modules.android.service.ScreenOnOffListener;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;

import java.util.Enumeration;
import java.util.Hashtable;

public class WidgetRollator extends BroadcastReceiver implements
		ScreenOnOffListener
{
	private static String ROLLATE_BROADCAST_NAME = "com.valtevo.me.client_modules.android_x.WID_ROLL";
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;

	/**
	 * Records whether the alarm is set, so repeated restarts do not schedule it twice; it is read
	 * and changed only under this object's lock.
	 */
	private boolean rollating = false;

	public WidgetRollator(Context c)
	{
		// The action is rebuilt from the package name before both the pending intent and the
		// receiver filter are created from it.
		ROLLATE_BROADCAST_NAME = c.getApplicationContext().getPackageName() +".WID_ROLL";
		final Intent broadCastIntent = new Intent(ROLLATE_BROADCAST_NAME);

		pendingIntent = PendingIntent.getBroadcast(c, 0, broadCastIntent, 0);
		c.registerReceiver(this, new IntentFilter(ROLLATE_BROADCAST_NAME));
		this.alarmManager = (AlarmManager) c
				.getSystemService(Context.ALARM_SERVICE);

		ScreenOnOffReceiver.instance().addScreenOnOffListener(this);

	}

	public void restartIfNecessary(Context c)
	{
		ScreenOnOffReceiver.instance().registerIfNecessary(c);
		final WidgetConfig[] cf = WidgetPersistentData.getAllWidgetConfigs(c);
		synchronized (this)
		{
			if(!rollating && cf.length > 0){
				// ELAPSED_REALTIME does not wake the device; the first tick comes 10 s from now
				// and then one every 10 s.
				alarmManager.setRepeating(
						AlarmManager.ELAPSED_REALTIME,
						(SystemClock.elapsedRealtime() + 10000L),
						10000L, pendingIntent);
				rollating = true;
			} 
		}
	}

	private void stopRollating(){
		synchronized(this){
			if(rollating){
				alarmManager.cancel(pendingIntent);
				rollating = false;
			}
		}
	}
	
	public void quit(Context c)
	{
		ScreenOnOffReceiver.instance().removeScreenOnOffListener(this);
		stopRollating();
		c.unregisterReceiver(this);
	}

	@Override
	public void onReceive(final Context c, Intent intent)
	{
	    // An alarm arriving while the screen is off cancels the repetition instead of updating,
	    // and screen-on restarts it through screenStateChanged.
	    if(ScreenOnOffReceiver.isScreenOn()){
	        AppWidgetManager instance = AppWidgetManager.getInstance(c);
			final int[] appWidgetIds = instance.getAppWidgetIds(new ComponentName(c, ValtevoAppWidgetProvider.class));
			// Starts with every stored config; each ID still reported by AppWidgetManager is
			// removed, so what remains belongs to widgets that no longer exist.
			final Hashtable<Integer, WidgetConfig> prevConfigs = new Hashtable<Integer, WidgetConfig>();
                for (WidgetConfig cf : WidgetPersistentData.getAllWidgetConfigs(c))
                {
                    prevConfigs.put(cf.getWidgetID(), cf);
                }
			for (int i = appWidgetIds.length - 1; i >= 0; --i)
			{
			    final int currentID = appWidgetIds[i];
				prevConfigs.remove(currentID);
				// getWidgetConfig returns a clone or null; for an ID without a stored config,
				// increaseConfig ignores the null and setWidgetConfig stores nothing for it.
				final WidgetConfig currentConfig = WidgetPersistentData
						.getWidgetConfig(c, currentID);
				increaseConfig(currentConfig);
				WidgetPersistentData.setWidgetConfig(c, currentID, currentConfig);
			}
			if(prevConfigs.size() > 0){
			    final Enumeration<WidgetConfig> elements = prevConfigs.elements();
				while(elements.hasMoreElements()){
				    final WidgetConfig currentConfig = elements.nextElement();
				    WidgetPersistentData.setWidgetConfig(c, currentConfig.getWidgetID(), null);
				}
			}
			WidgetControlService activeInstance = WidgetControlService
					.getActiveInstance();
			// The static flag keeps a second updater thread from starting while one is still
			// pending.
			if (activeInstance != null && !WidgetUpdater.widgetUpdaterPending)
			{
				WidgetUpdater.widgetUpdaterPending = true;
				new Thread(new WidgetUpdater(c, appWidgetIds)).start();
			} else
			{
			    final Intent startServiceIntent = new Intent(c, WidgetControlService.class);
				c.startService(startServiceIntent);
			}
	    }else{
	        Log.e("Valtevo", "[WidgetRollator] alarm received althoug screen off. Aborted.");
	        stopRollating();
	    }
		
	}

	private void increaseConfig(WidgetConfig config)
	{
		if (config != null)
		{
			// only advance when the user has not interacted recently
			if (System.currentTimeMillis() - config.getLastInteractionTime() > 30000L)
			{
				// For example, an interaction 20 s ago gives 20000, which is not above 30000, so
				// the index stays; at 31 s it advances by one.
				config.setCurrentEventIndex(config.getCurrentEventIndex() + 1);
			}
		}
	}

	private static class WidgetUpdater implements Runnable
	{

		private final Context c;
		private final int[] appWidgetIds;
		protected static volatile boolean widgetUpdaterPending = false;

		public WidgetUpdater(Context c, int[] appWidgetIds)
		{
			this.c = c;
			this.appWidgetIds = appWidgetIds;
		}

		@Override
		public void run()
		{
			widgetUpdaterPending = false;
			WidgetControlService activeInstance = WidgetControlService
					.getActiveInstance();
			if (activeInstance != null)
			{
				for (int i = appWidgetIds.length - 1; i >= 0; --i)
				{
					final WidgetConfig widgetConfig = WidgetPersistentData
							.getWidgetConfig(c, appWidgetIds[i]);
					// Only widgets bound to a positive service ID are redrawn; all others are
					// skipped.
					if (widgetConfig != null && widgetConfig.getServiceID() > 0)
					{
						activeInstance.updateWidget(appWidgetIds[i]);
					}
				}
			}
		}

	}

    /**
     * Screen-on goes through restartIfNecessary, which checks the flag and the config count again
     * before scheduling.
     */
    @Override
    public void screenStateChanged(Context c, boolean nowOn)
    {
        if(nowOn){
            restartIfNecessary(c);
        }else{
            stopRollating();
        }
    }

}
