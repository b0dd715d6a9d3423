/*
 * Makes the header strip of a FlipView: one tab per page, showing its title, and the fillers at
 * both ends of the strip. PluginLayout.pageHeaderFactory holds the one in use.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.content.Context;

import com.valtevo.me.client_modules.android.widgets.ADrawable;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;

public interface IPageHeaderFactory {

    FlipHeader.AHeaderDrawable createHeader(Context owner, String pageTitle);

    ADrawable getHeaderFillerLeft(Context c);

    ADrawable getHeaderFillerRight(Context c);
}
