/*
 * Lists the events of one channel, whose id comes as the long extra "serviceName". The list
 * follows the channel's events while the screen is in front; a tap on an event opens the detail
 * screen there, and the footer button shows the events on the map. Leaving the screen marks the
 * channel read.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Builds the event list of one channel: doOnCreate puts a DynamicListView inside a ViewListHost
 * into the layout's content_spacer and hands it to a ResultListHandler with EventRow rows. Each
 * onResume looks the service up again from the "serviceName" extra, finishes the screen if none is
 * found, rebinds the handler and shows the map footer only if some event has a map position.
 * onPause stops the handler's listening and marks the service read; onDestroy cleans the handler
 * up.
 */
public class ResultListScreen extends ValtevoActivity {

	private ResultListHandler listHandler;
	private IService service;
	private View mapFooter;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setTitle(getString(ResourceTranslator.getStringId("result_list")));
		// Android requires requestWindowFeature before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_vlistscreen"));

		ViewListHost host = new ViewListHost(this);
		// A focusable host can take key focus for D-pad navigation of the list.
		host.setFocusable(true);
		DynamicListView listView = new DynamicListView(host);
		listView.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
		((FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"))).addView(host);
		// The handler stays unbound until onResume calls repopulate.
		listHandler = new ResultListHandler(this, listView, new EventRow.Factory());

		mapFooter = findViewById(ResourceTranslator.getWidgetId("vlist_footer_spacer"));
		Button mapButton = (Button) findViewById(ResourceTranslator.getWidgetId("vlist_to_mapview"));
		mapButton.setTextColor(PluginColors.listscreen_MapButtonText);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// service is null until the first onResume finds one, and then the button does
				// nothing.
				if (service != null) {
					Intent intent = MapScreenIntentFactory.createMapScreenIntent(ResultListScreen.this);
					intent.putExtra(BasicMapScreen.EXTRA_KEY_SERVICE_ID, service.getID());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up on every resume, so a service gone while paused ends the screen; a missing
		// extra passes Long.MIN_VALUE.
		service = PushPluginController.instance().getServiceToId(getIntent().getLongExtra("serviceName", Long.MIN_VALUE));
		if (service == null) {
			finish();
			// Returning here keeps the null service from reaching the header, the handler and the
			// event loop below.
			return;
		}
		if (getHeader() != null) {
			getHeader().showService(service);
		}
		// repopulate registers the handler again, undoing the removal in onPause.
		listHandler.repopulate(service);
		boolean onMap = false;
		IPushEvent[] events = service.getEvents();
		// The loop stops at the first event with a map position; with positions null, P, null it
		// ends after index 1.
		for (int i = 0; i < events.length && !onMap; i++) {
			onMap = events[i].getMapPosition() != null;
		}
		mapFooter.setVisibility(onMap ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPause() {
		if (service != null) {
			// Only the listening stops; the handler keeps its service, so the list no longer
			// follows changes until the next onResume rebinds it.
			PushPluginController.instance().removeEventListener(listHandler);
			PushPluginController.instance().setServiceRead(service);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// cleanUp deregisters again, so a destroy without a prior pause still leaves no listener
		// behind.
		listHandler.cleanUp();
		super.onDestroy();
	}

	/**
	 * The screen adds no menu items of its own.
	 */
	@Override
	protected void fillMenu(Menu menu) {
	}
}
