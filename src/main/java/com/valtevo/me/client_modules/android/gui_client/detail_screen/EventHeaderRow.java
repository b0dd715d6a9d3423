/*
 * Wraps a header produced by the plugin's header factory as a container row, using the header's
 * own view as the row content. The constructor builds the header before createLayout reads it.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.AViewContainerRow;

public class EventHeaderRow extends AViewContainerRow {
	protected IHeader header;


	public EventHeaderRow(Activity context, ViewGroup parent) {
		// The header must exist before setContentView, because createLayout returns its view.
		header = PluginOptions.getHeaderFactory().createHeader(context);
		setContentView(createLayout(context), parent);
	}


	protected View createLayout(Activity context) {
		return header.getView();
	}


	public IHeader getHeader() {
		return header;
	}
}
