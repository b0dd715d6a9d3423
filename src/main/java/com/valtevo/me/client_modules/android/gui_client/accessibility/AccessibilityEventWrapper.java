/*
 * An accessibility event as the hand-painted widgets describe it (type, class name and spoken
 * texts), turned into a platform event by AccessibilityGateway.
 */
package com.valtevo.me.client_modules.android.gui_client.accessibility;

import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityEventWrapper {

    public static final int TYPE_FOCUSED = AccessibilityEvent.TYPE_VIEW_FOCUSED;

    private final int eventType;
    private final String className;
    private final List<CharSequence> text = new ArrayList<CharSequence>();

    public AccessibilityEventWrapper(int eventType, String className) {
        this.eventType = eventType;
        this.className = className;
    }

    public int getEventType() {
        return eventType;
    }

    public String getClassName() {
        return className;
    }

    /** the texts to speak; rows add theirs in populateAccessibilityEvent */
    public List<CharSequence> getText() {
        return text;
    }
}
