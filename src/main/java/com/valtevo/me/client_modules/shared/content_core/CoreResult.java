/*
 * One result (push event) stored in a channel: its id and the subscription id of the channel it
 * came from.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.trax.shared.io.Util;

import java.io.IOException;

public class CoreResult {

    protected String id;

    protected long subscriptionId;

    public CoreResult(String id, long subscriptionId) {
        this.id = id;
        this.subscriptionId = subscriptionId;
    }

    public String getID() {
        return id;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public Long getSubscriptionIDobject() {
        return Long.valueOf(subscriptionId);
    }

    public void serialize(CoreSerialisor s) throws IOException {
        Util.writeShortLenString(s.getOut(), id);
        Util.writeLong(s.getOut(), subscriptionId);
    }

    public void deserialize(CoreSerialisor s) throws IOException {
        id = Util.readShortLenString(s.getIn());
        subscriptionId = Util.readLong(s.getIn());
    }
}
