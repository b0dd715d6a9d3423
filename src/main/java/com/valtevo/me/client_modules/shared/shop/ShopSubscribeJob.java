/*
 * Subscribes or unsubscribes one store channel (subscribe.json / unsubscribe.json, PROTOCOL.md
 * E9), once. The reply's subscription set goes to the core, a new subscription first gets its
 * overview position.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * ShopController.subscribeChannel builds a new job for every request and queues it.
 */
public class ShopSubscribeJob extends ShopJob {

	private final ShopChannelJob channel;

	private final boolean subscribe;

	private final short deckPosition;

	/**
	 * Set on the first reply, whether it succeeded or not, so shouldTryLoading turns false and a
	 * processed request is never sent again.
	 */
	private boolean done = false;

	public ShopSubscribeJob(ShopController sc, ShopChannelJob channel, boolean subscribe, short deckPosition) {
		super(sc);
		this.channel = channel;
		this.subscribe = subscribe;
		this.deckPosition = deckPosition;
	}

	@Override
	protected boolean shouldTryLoading() {
		return !done;
	}

	@Override
	public long getValidityTime() {
		return 0;
	}

	@Override
	public String createProcessUrl() {
		// Key 28 when subscribing and 29 when unsubscribing; the channel id is the only parameter.
		return completeUrlForProcessing(ShopController.getURL(subscribe ? (byte) 28 : (byte) 29) + "?id=" + channel.getID(), false, true);
	}

	@Override
	public boolean doProcess(ShopWorker worker, JSONObject json, boolean positionChanged) throws JSONException {
		done = true;
		if (!json.getBoolean("resp-succ")) return false;
		channel.apply(json.getJSONObject("channel"));
		JSONArray subs = json.getJSONArray("subscriptions");
		PersonalService[] services = new PersonalService[subs.length()];
		PushPluginController ppc = shopController.getPluginController();
		for (int i = 0; i < services.length; i++) {
			JSONObject sub = subs.getJSONObject(i);
			services[i] = new PersonalService(sub.getLong("id"), sub.getInt("transaction"));
			// Only a subscription to this channel that has no "parent" is given the requested
			// position, and only when subscribing; for example, deckPosition 3 becomes the sorting
			// entry for that subscription's id.
			if (subscribe && sub.getLong("channel") == channel.getID() && !sub.has("parent"))
				ppc.setServicesSorting(null, new long[] { sub.getLong("id") }, new short[] { deckPosition });
		}
		// After the whole set reaches the core, the my-channels list (-4) is invalidated so it is
		// pulled again, and the channel's listeners learn its new subscription state.
		ppc.handleSubscriptions(services);
		shopController.subscriptionsChanged();
		channel.notifyContentChanged();
		return true;
	}

	@Override
	public String toString() {
		return "ShopSubscribeJob (" + channel.getID() + ", " + subscribe + ")";
	}
}
