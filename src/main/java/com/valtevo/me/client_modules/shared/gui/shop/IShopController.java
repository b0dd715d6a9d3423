package com.valtevo.me.client_modules.shared.gui.shop;

import com.valtevo.me.client_modules.shared.gui.content.IService;

public interface IShopController {

    /** The same instance on every call. */
    IShopList getFeaturedChannels(boolean forceReload);

    void requestUpdate(IShopJob job);

    /** Never null. */
    IShopList searchChannels(String query);

    /** Null for an unknown id. */
    IShopList getListByID(long id);

    void requestNextPage(IShopList list, byte sorting);

    IShopJob getCategories(boolean forceReload);

    void forceUpdate(IShopJob job);

    void unsubscribeChannel(IService service);

    /** The same instance for the same id. */
    IShopChannel getChannel(long id);

    /**
     * Subscribes or unsubscribes the channel; a new subscription takes the given overview position.
     * The returned job reports the request's progress.
     */
    IShopJob subscribeChannel(IShopChannel channel, boolean subscribe, short deckPosition);
}
