/*
 * The diagnostics screen: the core's system report (versions, user name, servers, connection,
 * position, times, memory).
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.valtevo.me.client_modules.shared.InfoCollector;
import com.valtevo.me.client_modules.shared.PushPluginController;

public class InfoScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is set here; the text is filled on resume.
		setContentView(ResourceTranslator.getLayoutId("aq_info_screen"));
	}

	@Override
	protected void onResume() {
		// The report is rebuilt on each resume, so returning to the screen shows current
		// connection, position and memory values.
		super.onResume();
		((TextView) findViewById(ResourceTranslator.getWidgetId("infoscreen_content")))
				.setText(InfoCollector.getSystemInfo(PushPluginController.instance()));
	}
}
