/*
 * An event as a channel takes it in (processIncomingEvent / buildLocalEvent).
 */
package com.valtevo.me.client_modules.shared;

public interface ClientUserEvent {

    String getId();
}
