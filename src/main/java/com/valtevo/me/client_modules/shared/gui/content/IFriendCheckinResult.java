package com.valtevo.me.client_modules.shared.gui.content;

/** A push event that is a friend's check-in. */
public interface IFriendCheckinResult extends IPushEvent {

    String getUserId();
}
