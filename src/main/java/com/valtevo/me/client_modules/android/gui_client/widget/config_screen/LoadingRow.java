/*
 * The placeholder row of the widget configuration list: a turning loading icon and the "loading"
 * text, shown while the channel list is built. reset gives it a fresh icon before it is added
 * again; cleanUp stops the icon.
 */
package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import android.content.Context;

import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.LoadingMoreRow;

public class LoadingRow extends LoadingMoreRow {

	public LoadingRow(Context context, DynamicListView list) {
		super(context, true);
		setContainerList(list);
	}

	public void reset(Context context) {
		reinit(context);
	}
}
