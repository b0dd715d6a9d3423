/*
 * The GUI-facing view of the core controller: status, channels, events, positions and the
 * sub-controllers the screens, widgets and notifications read.
 */
package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.trax.shared.shape.Coord;

public interface IPluginController {

    /**
     * Listeners added below receive this same IPluginStatus type through receiveStatusUpdate.
     */
    IPluginStatus getCurrentStatus();

    void addPluginStatusListener(IPluginStatusListener listener);

    void removePluginStatusListener(IPluginStatusListener listener);

    /**
     * Ids are channel ids, and a push event's getSubscriptionId names its owning service, so that
     * value can be passed here.
     */
    IService getServiceToId(long id);

    IService[] getServicesCopy();

    /**
     * Tags are those set on a channel with setTags, such as "friendsCheckin" on the friends'
     * check-in channel.
     */
    IService[] getServicesWithTag(String tag);

    void addSynchingListener(ISynchingListener listener);

    void removeSynchingListener(ISynchingListener listener);

    void setAwakeLocks(IService service, byte lockFlags);

    void clearAwakeLocks(IService service, byte lockFlags);

    /**
     * A change in a child channel also reaches the listeners of the bundles above it, because
     * CoreChannel notifies every ancestor's multiplexer.
     */
    void addEventListener(IEventListener listener, IService serviceOrNull);

    void removeEventListener(IEventListener listener);

    void addEventSortingListener(IEventSortingListener listener, IService service);

    void removeEventSortingListener(IEventSortingListener listener);

    byte getMaximumAlertAllowance(IPushEvent event);

    Coord getLatestPosition();

    float getLatestPositionAccuracy();

    String getCurrentPositionAccuracyString();

    void addPositionUpdateListener(IPositionUpdateListener listener);

    /**
     * These are the sub-controllers for social data, pictures loaded by URL and cached location
     * strings, which the screens read.
     */
    ISocialController getSocialController();

    IPictureController getPictureController();

    ILocationStringCache getLocationStringCache();
}
