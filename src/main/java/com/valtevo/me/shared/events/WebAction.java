/*
 * A link action of an event: a URL the platform opens (type 0 a web page, 1 a "tel:" call), with
 * an optional label.
 */
package com.valtevo.me.shared.events;

public class WebAction {

    private final byte type;
    private final String customLabel;
    private final String url;

    public WebAction(byte type, String customLabel, String url) {
        this.type = type;
        this.customLabel = customLabel;
        this.url = url;
    }

    public byte getType() {
        return type;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public String getUrl() {
        return url;
    }
}
