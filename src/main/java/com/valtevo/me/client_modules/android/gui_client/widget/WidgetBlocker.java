/*
 * Blocks the calling thread until the push plugin controller reaches a wanted state: the main
 * deck's channel metadata has arrived, one service is synched, or the core has finished synching.
 * Each wait method registers this object as a listener on the controller. It then sleeps on its
 * own lock object in short slices until the condition holds or an overall timeout passes, and
 * removes the listener afterwards. The listener callbacks only wake the sleeping thread, and the
 * waiting loop re-checks its condition after every slice, so a missed wake-up costs at most one
 * slice.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.ISynchingListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class WidgetBlocker implements IPluginStatusListener, ISynchingListener {
	/**
	 * Waits are cut into slices of the BLOCK_TIME length so the loop re-checks its condition even
	 * when no notification comes, and the TIME_OUT values cap the whole wait. For example,
	 * waitForCompleteMainDeck gives up after about 30 s plus at most one 2 s slice.
	 */
	private static final long MAX_MAINDECK_BLOCK_TIME = 2000;
	private static final long MAINDECK_TIME_OUT = 30000;
	
	private static final long MAX_CONTENT_BLOCK_TIME = 1000;
	private static final long CONTENT_TIME_OUT = 30000;
	
	private static final long SERVICE_BLOCK_TIME = 1000;
	private static final long SERVICE_TIME_OUT = 15000;

	private boolean waitingForMainDeck = false;
	private Object mainDeckLock = new Object();
	
	private boolean waitingForContent = false;
	private Object contentLock = new Object();
	
	private Object serviceLock = new Object();
	
	/**
	 * Loops only while metadata is still awaited, less than 30 s have passed and the controller
	 * reports no services yet, so any known service ends the wait at once. Returns whether
	 * metadata is no longer awaited.
	 */
	public boolean waitForCompleteMainDeck() {
		IPluginController ppc = PushPluginController.instance();
		long startTime = System.currentTimeMillis();
		while (ppc.getCurrentStatus().isWaitingForChannelMetadata() && (System.currentTimeMillis() - startTime < MAINDECK_TIME_OUT) && ppc.getServicesCopy().length <= 0) {
			synchronized (mainDeckLock) {
				// The listener is added and removed inside each slice, under the lock, so a status
				// update between slices sees waitingForMainDeck false and sends no notify.
				ppc.addPluginStatusListener(this);
				waitingForMainDeck = true;
				try {
					mainDeckLock.wait(MAX_MAINDECK_BLOCK_TIME);
				} catch (InterruptedException e) {}
				waitingForMainDeck = false;
				ppc.removePluginStatusListener(this);
			}
		}
		return ppc.getCurrentStatus().isWaitingForChannelMetadata() == false;
	}

	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		// Wakes the main-deck waiter only once metadata stops being awaited, and clears the flag
		// under the lock. Any status update wakes all core-sync waiters so they can check again.
		if (waitingForMainDeck && newStatus.isWaitingForChannelMetadata() == false) {
			synchronized (mainDeckLock) {
				waitingForMainDeck = false;
				mainDeckLock.notify();
			}
		}
		if (waitingForContent) {
			synchronized (contentLock) {
				contentLock.notifyAll();
			}
		}
	}
	
	/**
	 * Returns false at once for an unknown ID and true at once if the service is already synched.
	 * Otherwise it waits up to 15 s in 1 s slices, is woken early by any service's synching
	 * change, and reports the final state.
	 */
	public boolean waitForServiceSynched(long questionedServiceID) {
		IPluginController ppc = PushPluginController.instance();
		IService service = ppc.getServiceToId(questionedServiceID);
		if (service == null) {
			Log.d(AndroidSettings.LOG_TAG, "[WidgetBlocker] No service object found for queried service: " + questionedServiceID);
			return false;
		}
		if (synched(service)) return true;
		
		ppc.addSynchingListener(this);
		long startTime = System.currentTimeMillis();
		while (!synched(service) && (System.currentTimeMillis() - startTime < SERVICE_TIME_OUT)) {
			synchronized (serviceLock) {
				try {
					serviceLock.wait(SERVICE_BLOCK_TIME);
				} catch (InterruptedException e) {}
			}
		}
		ppc.removeSynchingListener(this);
		
		return synched(service);
	}
	
	/**
	 * A service counts as synched only when its synch state equals 2.
	 */
	private boolean synched(IService service) {
		return service.getSynchState() == 2;
	}

	@Override
	public void handleServiceSynchingChanged(IService service, byte nuState) {
		synchronized (serviceLock) {
			// Wakes the waiter whichever service changed, because the waiting loop checks its own
			// service itself.
			serviceLock.notifyAll();
		}
	}

	/**
	 * Registers for status updates before looping so that a change during the wait wakes the
	 * thread. Waits up to 30 s in 1 s slices, then returns a fresh check of the controller's
	 * current status.
	 */
	public boolean waitForCoreSynched() {
		IPluginController ppc = PushPluginController.instance();
		IPluginStatus currentStatus = ppc.getCurrentStatus();
		long startTime = System.currentTimeMillis();
		ppc.addPluginStatusListener(this);
		while (isSynched(currentStatus) == false && (System.currentTimeMillis() - startTime < CONTENT_TIME_OUT)) {
			synchronized (contentLock) {
				waitingForContent = true;
				try {
					contentLock.wait(MAX_CONTENT_BLOCK_TIME);
				} catch (InterruptedException e) {}
			}
		}
		ppc.removePluginStatusListener(this);
		waitingForContent = false;
		return isSynched(PushPluginController.instance().getCurrentStatus());
	}

	/**
	 * The core counts as synched only when it is neither synching nor waiting for channel
	 * metadata.
	 */
	private boolean isSynched(IPluginStatus currentStatus) {
		return currentStatus.isSynching() == false 
			&& currentStatus.isWaitingForChannelMetadata() == false;
	}

}
