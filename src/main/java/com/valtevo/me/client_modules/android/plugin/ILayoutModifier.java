package com.valtevo.me.client_modules.android.plugin;

import android.content.Context;

/**
 * An embedding app's hook, run by PluginControl.applyLayout after the basic layout, that may
 * overwrite PluginLayout, PluginColors and GuiSettings values.
 */
public interface ILayoutModifier
{
	public void modifyValtevoLayout(Context c);
}
