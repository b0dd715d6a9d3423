/*
 * Shows a toast when run; callers hand it to runOnUiThread.
 */
package com.valtevo.me.client_modules.android.tools;

import android.content.Context;
import android.widget.Toast;

/**
 * Holds a toast's arguments so the toast can be posted as a Runnable. run must execute on a thread
 * with a Looper, such as the UI thread, for makeText to work.
 */
public class Toaster implements Runnable {

    private final Context context;
    private final String message;
    private final boolean longDuration;

    public Toaster(Context context, String message, boolean longDuration) {
        this.context = context;
        this.message = message;
        this.longDuration = longDuration;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
