/*
 * Makes the friends list's rows: one FriendCheckinRow for each friend's check-in event.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;

public class FriendCheckinRowFactory implements IRowFactory {

	/**
	 * Each call builds a new row and hands it the data object as given, so that object must be
	 * what FriendCheckinRow.setData expects; the factory keeps no state, and one instance can
	 * serve the whole list.
	 */
	@Override
	public IHandledRow createRow(Context c, DynamicListView list, Object data) {
		FriendCheckinRow row = new FriendCheckinRow(c, list);
		row.setData(data);
		// Every row gets the plugin background colour.
		row.setBackground(new ColorDrawable(PluginColors.background));
		return row;
	}
}
