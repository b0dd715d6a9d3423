/*
 * The shared animation thread of the screens. Every screen start calls start, which starts the
 * thread only if it is not running; end stops it, and a later start starts a new one.
 */
package com.valtevo.me.client_modules.android.tools;

import android.os.HandlerThread;

public class Animator {

    private static final Animator INSTANCE = new Animator();

    private HandlerThread thread;

    private Animator() {
    }

    public static Animator instance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (thread == null) {
            thread = new HandlerThread("Animator");
            thread.start();
        }
    }

    public synchronized void end() {
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }
}
