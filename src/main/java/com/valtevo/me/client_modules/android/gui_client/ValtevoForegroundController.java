package com.valtevo.me.client_modules.android.gui_client;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Tracks whether any screen of the GUI is in front (state 0) or not (state 1). Going to the
 * background is delayed a little, so that switching from one screen to the next (pause, then
 * resume) is no change. Listeners hear only real changes.
 */
public class ValtevoForegroundController
{
	public interface IForegroundListener
	{
		public void handleForegroundStateChanged(byte oldState, byte nuState);
	}

	/** ms a pause waits for the next resume before the GUI counts as in the background */
	private static final long BACKGROUND_DELAY = 1500;

	private final ArrayList<IForegroundListener> listeners = new ArrayList<IForegroundListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private byte state = 1;

	private final Runnable backgrounder = new Runnable()
	{
		public void run()
		{
			setState((byte) 1);
		}
	};

	public void updateForegrounded()
	{
		handler.removeCallbacks(backgrounder);
		setState((byte) 0);
	}

	public void updateBackgrounded()
	{
		handler.removeCallbacks(backgrounder);
		handler.postDelayed(backgrounder, BACKGROUND_DELAY);
	}

	public void addForegroundListener(IForegroundListener l)
	{
		synchronized (listeners)
		{
			listeners.add(l);
		}
	}

	private void setState(byte nuState)
	{
		byte oldState;
		IForegroundListener[] copy;
		synchronized (listeners)
		{
			oldState = state;
			if (oldState == nuState) return;
			state = nuState;
			copy = listeners.toArray(new IForegroundListener[listeners.size()]);
		}
		for (IForegroundListener l : copy)
		{
			l.handleForegroundStateChanged(oldState, nuState);
		}
	}
}
