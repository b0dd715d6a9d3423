package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopChannel extends IShopJob {

    long getID();
}
