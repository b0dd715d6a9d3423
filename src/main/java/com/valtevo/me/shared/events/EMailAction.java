/*
 * Sending an event to someone (by e-mail or any other messenger); its label names the share
 * action.
 */
package com.valtevo.me.shared.events;

public class EMailAction {

    private final String customLabel;

    public EMailAction(String customLabel) {
        this.customLabel = customLabel;
    }

    public String getCustomLabel() {
        return customLabel;
    }
}
