/*
 * The widgets' client of ValtevoService: "widget" for WidgetControlService, "widget_config" for
 * the configuration screen. The widgets need the core in the background while the screen is on
 * and in its deepest sleep while it is off.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import com.valtevo.me.client_modules.android.service.AServiceConfiguration;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;

public class WidgetServiceConfig extends AServiceConfiguration {

	public WidgetServiceConfig(String tag) {
		super(tag);
	}

	@Override
	public byte getMinimalAwakeState() {
		return (byte) (ScreenOnOffReceiver.isScreenOn() ? 1 : 2);
	}
}
