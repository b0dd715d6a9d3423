/*
 * Waits for the answer of a StreetViewAvailabilityCache check. Called on the cache's worker thread
 * while it holds its lock, so implementations must not block.
 */
package com.valtevo.me.client_modules.android.street_view;

public interface IStreetViewCheckWaiter {

	/**
	 * @param availability StreetViewAvailabilityCache.AVAILABLE or NOT_AVAILABLE
	 */
	void checkComplete(byte availability);
}
