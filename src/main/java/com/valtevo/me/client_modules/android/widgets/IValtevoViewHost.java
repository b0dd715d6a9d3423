/*
 * Services a surface gives the hand-painted content on it: a context, redraw requests and running
 * code on the UI thread. An Android View has all of them but runInUiThread (which is its post).
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

public interface IValtevoViewHost {

    void runInUiThread(Runnable r);

    void postInvalidate();

    Context getContext();
}
