/*
 * The GUI view of one push event of a channel.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.shared.events.AContentSnippet;
import com.valtevo.trax.shared.shape.Coord;

public interface IPushEvent {

    String getID();

    /** Id of the owning service. */
    long getSubscriptionId();

    String getHeadline();

    long getReceptionDate();

    AContentSnippet getContentSnippet();

    IContentBlock[] getContent();

    /** Null if the event has no position. */
    Coord getMapPosition();

    String getDistanceText();

    boolean showDistanceLine();

    float getCurrentDistance();

    String getCustomServicePic();

    boolean isPersistent();

    boolean getRead();

    boolean isFavorite();

    /** A time-zone id. */
    String getTimeZone();

    /** May be null. */
    ISocialInfo getSocialInfo();
}
