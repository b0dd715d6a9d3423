/*
 * A paged list of store categories and channels; arrays are never null.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopList extends IShopJob {

    long getID();

    String getName();

    /** Elements are IShopChannel. */
    IShopJob[] getChannels();

    IShopJob[] getChannels(byte sorting);

    /** Elements are IShopList. */
    IShopJob[] getCategories();

    boolean hasMoreElements(byte sorting);

    boolean isUserSortable();

    /** 0 popularity, 1 age. */
    byte getCurrentSorting();
}
