/*
 * A debugging aid: while started, a thread feeds the core a position fix each second, moving
 * north-east from the latest real position (or the default fake position) by about 15 m a step.
 */
package com.valtevo.me.client_modules.android.tools;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;

public class PositionSimulator implements Runnable {

	private static final long STEP_MILLIS = 1000;
	private static final double STEP_DEGREES = 0.0001;

	private static Thread thread;

	private PositionSimulator() {
	}

	public static synchronized void start() {
		if (thread == null) {
			thread = new Thread(new PositionSimulator(), "PositionSimulator");
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void run() {
		PushPluginController ppc = PushPluginController.instance();
		Coord start = ppc.getLatestRealPosition();
		double lat = start != null ? start.getLat() : AndroidSettings.DEFAULT_FAKE_POSITION_X;
		double lon = start != null ? start.getLon() : AndroidSettings.DEFAULT_FAKE_POSITION_Y;
		try {
			while (!Thread.currentThread().isInterrupted()) {
				lat += STEP_DEGREES;
				lon += STEP_DEGREES;
				ppc.feedRealPosition(lat, lon, 0f, 10);
				Thread.sleep(STEP_MILLIS);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
