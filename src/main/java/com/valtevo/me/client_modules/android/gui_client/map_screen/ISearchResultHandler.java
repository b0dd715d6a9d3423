/*
 * Takes the outcome of an address search in place of the screen's own result handling. Called on
 * the search thread; implementations post their UI work themselves.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

public interface ISearchResultHandler {

	/**
	 * @param results the matches, possibly null
	 * @param searchOK false when the lookup failed
	 */
	void handleResults(IAddress[] results, boolean searchOK);
}
