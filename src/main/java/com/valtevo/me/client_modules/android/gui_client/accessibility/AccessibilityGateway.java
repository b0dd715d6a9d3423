/*
 * Sends the hand-painted widgets' accessibility events to the platform while an accessibility
 * service listens; otherwise reporting does nothing.
 */
package com.valtevo.me.client_modules.android.gui_client.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityGateway {

    private static AccessibilityManager manager;

    private AccessibilityGateway() {
    }

    /**
     * Called on every screen create; only the first call fetches the manager.
     */
    public static synchronized void init(Context c) {
        if (manager == null) {
            manager = (AccessibilityManager) c.getApplicationContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
    }

    public static void reportAccessibilityEvent(AccessibilityEventWrapper ae, Context c) {
        init(c);
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(ae.getEventType());
            event.setClassName(ae.getClassName());
            event.setPackageName(c.getPackageName());
            event.getText().addAll(ae.getText());
            manager.sendAccessibilityEvent(event);
        }
    }
}
