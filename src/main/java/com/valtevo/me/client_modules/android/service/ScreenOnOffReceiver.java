/*
 * A process-wide singleton receiver. registerIfNecessary reads the current screen state from
 * PowerManager into a static flag and subscribes once to screen-on and screen-off broadcasts.
 * onReceive then updates the flag and notifies the listeners. The flag is static, so isScreenOn
 * works without the instance. The listener list has its own lock, separate from the registration
 * lock on the instance.
 */
package com.valtevo.me.client_modules.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.util.ArrayList;

/**
 * Tracks whether the screen is on and tells its listeners when that changes. Registered once per
 * process, on the application context.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver
{
	private static final ScreenOnOffReceiver theInstance = new ScreenOnOffReceiver();
	/**
	 * Starts true, so the screen counts as on until registration or a broadcast says otherwise.
	 */
	private static boolean screenOn = true;

	private boolean registered = false;
	private final ArrayList<ScreenOnOffListener> listeners = new ArrayList<ScreenOnOffListener>();

	private ScreenOnOffReceiver()
	{
	}

	public static ScreenOnOffReceiver instance()
	{
		return theInstance;
	}

	public static boolean isScreenOn()
	{
		return screenOn;
	}

	public synchronized void registerIfNecessary(Context c)
	{
		// Later calls return at once, so the receiver is never registered twice.
		if (registered) return;
		Context app = c.getApplicationContext();
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// Without a PowerManager the flag keeps its earlier value.
		if (pm != null) screenOn = pm.isInteractive();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		app.registerReceiver(this, filter);
		registered = true;
	}

	public void addScreenOnOffListener(ScreenOnOffListener l)
	{
		synchronized (listeners)
		{
			// A listener added twice is kept once, so it hears each change once.
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	public void removeScreenOnOffListener(ScreenOnOffListener l)
	{
		synchronized (listeners)
		{
			listeners.remove(l);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		boolean nowOn;
		// Any other action is ignored and leaves the flag and listeners untouched.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) nowOn = true;
		else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) nowOn = false;
		else return;
		screenOn = nowOn;
		ScreenOnOffListener[] copy;
		synchronized (listeners)
		{
			// Listeners are called on a snapshot, outside the lock, so they can add or remove
			// listeners during the callback without a concurrent modification.
			copy = listeners.toArray(new ScreenOnOffListener[listeners.size()]);
		}
		for (ScreenOnOffListener l : copy)
		{
			l.screenStateChanged(context, nowOn);
		}
	}
}
