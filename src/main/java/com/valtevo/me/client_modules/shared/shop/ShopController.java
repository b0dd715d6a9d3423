/*
 * The channel store as the GUI sees it. It holds one job per list (featured -2, categories -1, my
 * channels -4, all -6 and each category), one per channel, and a new one per search, and queues
 * them on its ShopWorker. Channels are shared: every list that names a channel holds the same job.
 * lastPositionID grows when the position has moved more than SHOP_INVALIDATE_DISTANCE since the
 * last step, which makes the jobs re-pull their contents.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Hashtable;

public class ShopController implements IShopController {

	private final PushPluginController ppc;

	private ShopWorker worker;

	private int lastPositionID = 0;

	private Coord lastPosition;

	private final ShopListJob featured;

	/** list id (Long) to ShopListJob */
	private final Hashtable lists = new Hashtable();

	/** channel id (Long) to ShopChannelJob */
	private final Hashtable channels = new Hashtable();

	public ShopController(PushPluginController ppc) {
		this.ppc = ppc;
		featured = new ShopListJob(this, -2, "", (byte) 23);
		lists.put(Long.valueOf(-1), new ShopListJob(this, -1, "", (byte) 23));
		lists.put(Long.valueOf(-4), new ShopListJob(this, -4, "", (byte) 32));
		lists.put(Long.valueOf(-6), new ShopListJob(this, -6, "", (byte) 23));
	}

	public PushPluginController getPluginController() {
		return ppc;
	}

	public int getLastPositionID() {
		return lastPositionID;
	}

	static String getURL(byte key) {
		return StringProvider.instance().getURL(key);
	}

	private synchronized void queue(ShopJob job) {
		Coord pos = ppc.getLatestPosition();
		if (pos != null && (lastPosition == null
				|| WGS84.getInstance().getDistanceFast(lastPosition, pos) > DefaultOptions.SHOP_INVALIDATE_DISTANCE)) {
			lastPosition = pos;
			lastPositionID++;
		}
		if (worker == null) worker = new ShopWorker(ppc.getHttpRequestor());
		worker.queue(job);
	}

	public IShopList getFeaturedChannels(boolean forceReload) {
		if (forceReload) featured.invalidateLastUpdate();
		return featured;
	}

	public void requestUpdate(IShopJob job) {
		queue((ShopJob) job);
	}

	public IShopList searchChannels(String query) {
		ShopListJob search = new ShopListJob(this, query);
		queue(search);
		return search;
	}

	public IShopList getListByID(long id) {
		return id == -2 ? featured : (IShopList) lists.get(Long.valueOf(id));
	}

	/** The list of a category, made when the category root names it. */
	ShopListJob getCategoryList(long id, String name) {
		synchronized (lists) {
			ShopListJob list = (ShopListJob) lists.get(Long.valueOf(id));
			if (list == null) {
				list = new ShopListJob(this, id, name, (byte) 23);
				lists.put(Long.valueOf(id), list);
			}
			return list;
		}
	}

	public void requestNextPage(IShopList list, byte sorting) {
		ShopListJob l = (ShopListJob) list;
		if (l.prepareNextPage(sorting)) {
			l.invalidateLastUpdate();
			queue(l);
		}
	}

	public IShopJob getCategories(boolean forceReload) {
		IShopList categories = getListByID(-1);
		if (forceReload) ((ShopJob) categories).invalidateLastUpdate();
		return categories;
	}

	public void forceUpdate(IShopJob job) {
		ShopJob j = (ShopJob) job;
		j.invalidateLastUpdate();
		j.retry();
		queue(j);
	}

	public IShopChannel getChannel(long id) {
		synchronized (channels) {
			ShopChannelJob channel = (ShopChannelJob) channels.get(Long.valueOf(id));
			if (channel == null) {
				channel = new ShopChannelJob(this, id);
				channels.put(Long.valueOf(id), channel);
			}
			return channel;
		}
	}

	public IShopJob subscribeChannel(IShopChannel channel, boolean subscribe, short deckPosition) {
		ShopSubscribeJob job = new ShopSubscribeJob(this, (ShopChannelJob) channel, subscribe, deckPosition);
		queue(job);
		return job;
	}

	public void unsubscribeChannel(IService service) {
		subscribeChannel(getChannel(((Service) service).getFeedID()), false, (short) 0);
	}

	/** after a (un)subscription: my channels must be pulled again */
	void subscriptionsChanged() {
		((ShopJob) getListByID(-4)).invalidateLastUpdate();
	}
}
