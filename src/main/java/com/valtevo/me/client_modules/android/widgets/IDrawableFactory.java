/*
 * Makes a drawable for a screen, e.g. the page and list backgrounds (PluginLayout.backgroundFactory).
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

public interface IDrawableFactory {

    IDrawable createDrawable(Context c);
}
