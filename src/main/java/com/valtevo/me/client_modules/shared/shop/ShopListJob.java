/*
 * One store list (PROTOCOL.md E9): a list by id (list.json / listmy.json) or a search (search.json,
 * id -5). Channels are kept per sorting (0 popularity, 1 age) and paged: a reload brings the first
 * page in the server's sorting and drops the rest, a page request appends the next page of one
 * sorting. Asking a sortable, loaded list for a sorting it hasn't got yet requests that sorting's
 * first page.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.util.Vector;

public class ShopListJob extends ShopJob implements IShopList {

	private final long id;

	private String name;

	private boolean sortable = false;

	private byte currentSorting = 0;

	private boolean loaded = false;

	private IShopJob[] categories = new IShopJob[0];

	private final Vector[] channels = { new Vector(), new Vector() };

	private final boolean[] more = new boolean[2];

	private final boolean[] sortingLoaded = new boolean[2];

	/** the sorting of an outstanding page request, -1 for none */
	private byte pageSorting = -1;

	/** the sorting the request in flight asked for, -1 for a reload */
	private byte requestSorting = -1;

	private final byte urlKey;

	/** the URL's own parameters */
	private final String params;

	public ShopListJob(ShopController sc, long id, String name, byte urlKey) {
		super(sc);
		this.id = id;
		this.name = name;
		this.urlKey = urlKey;
		params = "?id=" + id;
	}

	/** a search for the query */
	public ShopListJob(ShopController sc, String query) {
		super(sc);
		this.id = -5;
		this.name = query;
		urlKey = 24;
		params = "?query=" + Util.urlEncode(query);
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public IShopJob[] getChannels() {
		return getChannels(currentSorting);
	}

	public IShopJob[] getChannels(byte sorting) {
		if (loaded && sortable && !sortingLoaded[sorting])
			shopController.requestNextPage(this, sorting);
		synchronized (channels) {
			IShopJob[] ret = new IShopJob[channels[sorting].size()];
			channels[sorting].copyInto(ret);
			return ret;
		}
	}

	public IShopJob[] getCategories() {
		return categories;
	}

	public boolean hasMoreElements(byte sorting) {
		return more[sorting];
	}

	public boolean isUserSortable() {
		return sortable;
	}

	public byte getCurrentSorting() {
		return currentSorting;
	}

	/** @return false while a page request is outstanding */
	synchronized boolean prepareNextPage(byte sorting) {
		if (pageSorting >= 0) return false;
		pageSorting = sorting;
		return true;
	}

	@Override
	public synchronized void setLoadingState(byte newLoadingState) {
		if (newLoadingState >= 3) pageSorting = -1;
		super.setLoadingState(newLoadingState);
	}

	@Override
	protected boolean shouldTryLoading() {
		return true;
	}

	@Override
	public long getValidityTime() {
		return 300000;
	}

	@Override
	public String createProcessUrl() {
		String query = ShopController.getURL(urlKey) + params;
		synchronized (this) {
			requestSorting = pageSorting;
			byte sorting = pageSorting < 0 ? currentSorting : pageSorting;
			int offset = pageSorting < 0 ? 0 : channels[sorting].size();
			query += "&sorting=" + sorting + "&offset=" + offset + "&count=" + DefaultOptions.SHOP_ALL_LIST_REQUEST_SIZE;
		}
		return completeUrlForProcessing(query, true, true);
	}

	@Override
	public boolean doProcess(ShopWorker worker, JSONObject json, boolean positionChanged) throws JSONException {
		if (!json.getBoolean("resp-succ")) return false;
		byte sorting = (byte) json.getInt("sorting");
		int offset = json.getInt("offset");
		JSONArray chans = json.getJSONArray("channels");
		Vector page = new Vector();
		for (int i = 0; i < chans.length(); i++)
			page.addElement(((ShopChannelJob) shopController.getChannel(chans.getJSONObject(i).getLong("id"))).apply(chans.getJSONObject(i)));
		JSONArray cats = json.getJSONArray("categories");
		IShopJob[] nuCategories = new IShopJob[cats.length()];
		for (int i = 0; i < nuCategories.length; i++) {
			JSONObject cat = cats.getJSONObject(i);
			ShopListJob category = shopController.getCategoryList(cat.getLong("id"), cat.getString("name"));
			category.setName(cat.getString("name"));
			category.invalidateLastUpdate();
			nuCategories[i] = category;
		}
		synchronized (channels) {
			if (requestSorting < 0) {
				for (int s = 0; s < 2; s++) {
					channels[s].removeAllElements();
					sortingLoaded[s] = false;
					more[s] = false;
				}
				currentSorting = sorting;
				categories = nuCategories;
			}
			if (offset == 0) channels[sorting].removeAllElements();
			// a page that doesn't follow on what is there (a repeated request) is dropped
			if (offset == channels[sorting].size()) {
				for (int i = 0; i < page.size(); i++)
					channels[sorting].addElement(page.elementAt(i));
				more[sorting] = json.getBoolean("more");
			}
			sortingLoaded[sorting] = true;
		}
		name = json.optString("name", name);
		sortable = json.getBoolean("sortable");
		loaded = true;
		notifyContentChanged();
		return true;
	}

	@Override
	public String toString() {
		return "ShopListJob (" + id + ", " + name + ")";
	}
}
