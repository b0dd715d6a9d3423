/*
 * Records what the user opens (help, shop, shop lists, channels) in the core's log; the app has no
 * analytics endpoint to send it to.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

public class AnalyticsReporter {

    public void reportHelpOpened(String where) {
        report("help opened: " + where);
    }

    public void reportShopEntered() {
        report("shop entered");
    }

    public void reportShopLeft() {
        report("shop left");
    }

    public void reportChannelEntered(IService service) {
        report("channel entered: " + service.getID());
    }

    public void reportShopListView(IShopList list) {
        report("shop list viewed: " + list.getID());
    }

    private void report(String what) {
        if (CoreLog.canLog((byte) 1)) CoreLog.log((byte) 1, "analytics: " + what);
    }
}
