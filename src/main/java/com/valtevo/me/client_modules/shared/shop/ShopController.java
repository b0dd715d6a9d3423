/*
 * The channel store controller as the core hands it out. The store's lists, search, detail and
 * subscription jobs come with the shop issue ([B13]); until then it has no lists and its requests
 * change nothing.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

public class ShopController implements IShopController {

    private final PushPluginController ppc;

    private int lastPositionID;

    public ShopController(PushPluginController ppc) {
        this.ppc = ppc;
    }

    public PushPluginController getPluginController() {
        return ppc;
    }

    public int getLastPositionID() {
        return lastPositionID;
    }

    public IShopList getFeaturedChannels(boolean forceReload) {
        return null;
    }

    public void requestUpdate(IShopJob job) {
    }

    public IShopList searchChannels(String query) {
        return null;
    }

    public IShopList getListByID(long id) {
        return null;
    }

    public void requestNextPage(IShopList list, byte sorting) {
    }

    public IShopJob getCategories(boolean forceReload) {
        return null;
    }

    public void forceUpdate(IShopJob job) {
    }

    public void unsubscribeChannel(IService service) {
    }
}
