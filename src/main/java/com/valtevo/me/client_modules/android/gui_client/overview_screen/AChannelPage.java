/*
 * A page of the overview's FlipView that lists the events of one special channel, found by the
 * tag the subclass names (favourites, local wall, friends' check-ins). The page hosts a
 * DynamicListView, filled and kept current by a ResultListHandler, with the position box in the
 * pull-down gap above it. Left and right keys flip pages; other input goes to the list, and a
 * vertical drag keeps the flip view from paging.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.PullDownInfoBox;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.EventRow;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDynamicListHost;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public abstract class AChannelPage implements FlipView.IFlipPage, IDynamicListHost {

	protected DynamicListView list;
	protected ResultListHandler resultListHandler;
	protected IService service;
	protected IFlipPageHost parent;

	private final Activity owner;
	private final String title;
	private FlipHeader.AHeaderDrawable header;
	private int listWidth = -1;
	private int listHeight = -1;
	private float downX;
	private float downY;

	public AChannelPage(Activity owner, String title) {
		this.owner = owner;
		this.title = title;
		list = new DynamicListView(this);
		list.setPullDownContent(new PullDownInfoBox(owner));
		resultListHandler = buildResultListHandler(owner, list);
	}

	/** the tag of the channel this page shows */
	protected abstract String getPageTag();

	protected ResultListHandler buildResultListHandler(Context c, DynamicListView list) {
		return new ResultListHandler(c, list, new EventRow.Factory());
	}

	public IService getService() {
		return service;
	}

	/**
	 * Shows the channel that carries the page's tag (none, if there is no such channel).
	 */
	public void repopulate() {
		IService[] tagged = PushPluginController.instance().getServicesWithTag(getPageTag());
		repopulate(tagged.length > 0 ? tagged[0] : null);
	}

	protected void repopulate(IService newService) {
		service = newService;
		if (resultListHandler != null) {
			resultListHandler.repopulate(newService);
		}
	}

	/**
	 * Stops following the channel's events until the next repopulate.
	 */
	public void unhook() {
		if (resultListHandler != null) {
			PushPluginController.instance().removeEventListener(resultListHandler);
		}
	}

	@Override
	public void cleanUp() {
		// the list's clean-up calls this again as its host
		ResultListHandler handler = resultListHandler;
		resultListHandler = null;
		list = null;
		if (handler != null) {
			handler.cleanUp();
		}
		if (header != null) {
			header.cleanUp();
			header = null;
		}
		parent = null;
	}

	public void setPageBackground(IDrawable d) {
		if (list != null) {
			list.setBackground(d);
		}
	}

	/**
	 * Opens the map with the page's channel.
	 */
	public void showChannelOnMap(Activity a) {
		if (service != null) {
			Intent intent = MapScreenIntentFactory.createMapScreenIntent(a);
			intent.putExtra(BasicMapScreen.EXTRA_KEY_SERVICE_ID, service.getID());
			a.startActivity(intent);
		}
	}

	public boolean hasMapEvents() {
		IService s = service;
		if (s != null) {
			IPushEvent[] events = s.getEvents();
			for (int i = 0; i < events.length; i++) {
				if (events[i].getMapPosition() != null) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void paint(Canvas c, int offsetX) {
		DynamicListView l = list;
		if (l == null || parent == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		if (w != listWidth || h != listHeight) {
			l.onSizeChanged(w, h, listWidth, listHeight);
			listWidth = w;
			listHeight = h;
		}
		l.onDraw(c, offsetX, parent.getMyTop(this));
	}

	@Override
	public boolean handleTouchEvent(MotionEvent e) {
		if (list == null) {
			return false;
		}
		list.onTouchEvent(e);
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
			return false;
		}
		float dy = Math.abs(e.getY() - downY);
		return dy > GuiSettings.CLICK_TOLERANCE && dy > Math.abs(e.getX() - downX);
	}

	@Override
	public int handleTrackBallInput(MotionEvent e) {
		if (e.getX() != 0 && Math.abs(e.getX()) > Math.abs(e.getY())) {
			return e.getX() < 0 ? -1 : 1;
		}
		return list != null && list.onTrackballEvent(e) ? 0 : 2;
	}

	@Override
	public int handleKeyInput(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			return -1;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			return 1;
		}
		return list != null && list.onKeyDown(keyCode, e) ? 0 : 2;
	}

	@Override
	public void setParentingPageHost(IFlipPageHost host) {
		parent = host;
	}

	@Override
	public FlipHeader.AHeaderDrawable getHeader() {
		if (header == null) {
			header = PluginLayout.pageHeaderFactory.createHeader(owner, title);
		}
		return header;
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public boolean acceptsDragable(FlipView.IDragable toDrag) {
		return false;
	}

	@Override
	public void handleDragableEntered(FlipView.IDragable toDrag, int touchedX, int touchedY) {
	}

	@Override
	public void sizeChanged(int oldw, int oldh, int w, int h) {
		listWidth = -1;
	}

	// IDynamicListHost: the page is the surface its list paints on.

	@Override
	public void setList(DynamicListView l) {
		list = l;
	}

	@Override
	public int getWidth() {
		return parent == null ? 0 : parent.getMyWidth(this);
	}

	@Override
	public int getHeight() {
		return parent == null ? 0 : parent.getMyHeight(this);
	}

	@Override
	public void postInvalidate() {
		IFlipPageHost p = parent;
		if (p != null) {
			p.invalidateMe(this);
		}
	}

	@Override
	public void runInUiThread(Runnable r) {
		owner.getWindow().getDecorView().post(r);
	}

	@Override
	public Context getContext() {
		return owner;
	}

	@Override
	public void reclaimFocus() {
	}

	@Override
	public void bringToFront() {
	}
}
