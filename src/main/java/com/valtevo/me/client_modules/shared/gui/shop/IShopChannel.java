/*
 * A store channel as a loadable shop job: id, name, provider, description, icon URL, price text,
 * rating with its count, and subscription flag.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopChannel extends IShopJob {

    long getID();

    String getName();

    String getProvider();

    String getDescription();

    String getIconUrl();

    /** "free" or the price text. */
    String getPrice();

    /** 0 to 5. */
    float getRating();

    int getRatingCount();

    boolean isSubscribed();
}
