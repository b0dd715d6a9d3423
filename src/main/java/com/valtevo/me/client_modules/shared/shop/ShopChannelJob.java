/*
 * One store channel. Lists fill it from their entries; as a job of its own it pulls the channel's
 * detail (detail.json, PROTOCOL.md E9).
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * ShopController.getChannel keeps one instance per channel id, and every list reply merges its
 * entry into that instance through apply, so lists and the detail request all update the same
 * object.
 */
public class ShopChannelJob extends ShopJob implements IShopChannel {

	private final long id;

	private String name = "";
	private String provider = "";
	private String description = "";
	private String iconUrl;
	private String price = "free";
	private float rating;
	private int ratingCount;
	private boolean subscribed;

	public ShopChannelJob(ShopController sc, long id) {
		super(sc);
		this.id = id;
	}

	/** takes the fields of a store channel entry */
	synchronized ShopChannelJob apply(JSONObject json) throws JSONException {
		// optString falls back to the current value, so a key missing from an entry keeps what an
		// earlier reply set; for example, a list entry without "description" leaves the
		// description from a detail reply in place.
		name = json.optString("name", name);
		provider = json.optString("provider", provider);
		description = json.optString("description", description);
		iconUrl = json.optString("icon", iconUrl);
		price = json.optString("price", price);
		// These three change only when their key is present, because getDouble, getInt and
		// getBoolean throw JSONException on a missing key.
		if (json.has("rating")) rating = (float) json.getDouble("rating");
		if (json.has("ratingCount")) ratingCount = json.getInt("ratingCount");
		if (json.has("subscribed")) subscribed = json.getBoolean("subscribed");
		return this;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProvider() {
		return provider;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getPrice() {
		return price;
	}

	public float getRating() {
		return rating;
	}

	public int getRatingCount() {
		return ratingCount;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	@Override
	protected boolean shouldTryLoading() {
		return true;
	}

	@Override
	public long getValidityTime() {
		// 300000 ms, a validity time of five minutes.
		return 300000;
	}

	@Override
	public String createProcessUrl() {
		return completeUrlForProcessing(ShopController.getURL((byte) 26) + "?id=" + id, true, true);
	}

	@Override
	public boolean doProcess(ShopWorker worker, JSONObject json, boolean positionChanged) throws JSONException {
		// On a failed reply the fields stay as they are and no listener is told.
		if (!json.getBoolean("resp-succ")) return false;
		// The fields are applied before the notification so that listeners read the new values.
		apply(json.getJSONObject("channel"));
		notifyContentChanged();
		return true;
	}

	@Override
	public String toString() {
		return "ShopChannelJob (" + id + ", " + name + ")";
	}
}
