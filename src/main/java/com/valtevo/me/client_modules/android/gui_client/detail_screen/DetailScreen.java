/*
 * Shows the events of one service, one ContentBlockPage per event, in a VerticalFlipView: the
 * user flips or pulls past a page's end to the previous or next event. It is opened with the
 * service ("serviceId"), or with a home-screen widget ("widgetMod") whose service and shown event
 * are used, and optionally with the event to start on ("startEvent"); without a service or event
 * it closes. The focused page gets the lifecycle, compass and menu calls; its neighbours are
 * prepared for the flip, and pages further away are cleaned up. Row clicks that the pages route
 * here open the comment form, the list of check-ins or attendees, or the channel's map.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.AddressBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CommentsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.InPlaceCheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.InPlaceEventBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IFlipPageHost;
import com.valtevo.me.client_modules.android.widgets.IPullToNavigateListener;
import com.valtevo.me.client_modules.android.widgets.IVFlipPageFactory;
import com.valtevo.me.client_modules.android.widgets.flipview.IFlipPageBase;
import com.valtevo.me.client_modules.android.widgets.flipview.IPageFocusListener;
import com.valtevo.me.client_modules.android.widgets.flipview.IVFlipPage;
import com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The activity is the flip view's page factory and focus listener, and the rows' click listener.
 * The flip view gets pages from getPage and reports focus changes, which lead to focusOn. Row
 * clicks act on the event at currentIndex.
 */
public class DetailScreen extends ValtevoActivity implements ADynamicListRow.IRowClickListener,
		IVFlipPageFactory, IPageFocusListener {

	/**
	 * ms the page indicator stays visible after a focus change; each new focus restarts the wait.
	 */
	private static final long INDICATOR_SHOW_TIME = 1500;

	private IService service;
	/**
	 * Snapshot of the service's events taken in doOnCreate; the indexes in pages, currentIndex and
	 * the flip view all refer to this array.
	 */
	private IPushEvent[] events;
	/**
	 * -1 until the first focusOn, so that call never returns early and getCurrentPage is null
	 * before it.
	 */
	private int currentIndex = -1;
	/**
	 * Page cache by event index. focusOn keeps only the new index and its two neighbours, so right
	 * after a focus change it holds at most three pages.
	 */
	private final Map<Integer, EventPage> pages = new HashMap<Integer, EventPage>();
	/**
	 * true between onResume and onPause. Pages get onResume and onPause only while it is set, so
	 * every pause follows a resume made by this screen.
	 */
	private boolean resumed = false;

	private VerticalFlipView flipView;
	private PullToNavigate pullUp;
	private PullToNavigate pullDown;
	private VerticalPageIndicator pageIndicator;
	private ViewGroup rowRoot;

	private final Runnable indicatorHider = new Runnable() {
		@Override
		public void run() {
			pageIndicator.hide();
		}
	};

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_details"));
		getWindow().setBackgroundDrawable(new ColorDrawable(PluginColors.background));

		final Intent intent = getIntent();
		// Integer.MIN_VALUE and Long.MIN_VALUE mark a missing extra. An explicit serviceId wins
		// over the service stored for the widget.
		final int widgetId = intent.getIntExtra("widgetMod", Integer.MIN_VALUE);
		long serviceId = intent.getLongExtra("serviceId", Long.MIN_VALUE);
		if (serviceId == Long.MIN_VALUE && widgetId != Integer.MIN_VALUE) {
			serviceId = WidgetPersistentData.getServiceIDtoWidgetID(this, widgetId);
		}
		service = PushPluginController.instance().getServiceToId(serviceId);
		// No service leaves an empty array, so the index check below closes the screen.
		events = service == null ? new IPushEvent[0] : service.getEvents();

		int startIndex = 0;
		final String startEvent = intent.getStringExtra("startEvent");
		// startEvent wins over the widget's saved index. An id that is not among events gives -1
		// from indexOf and closes the screen. With neither extra the screen starts at event 0.
		if (startEvent != null && service != null) {
			startIndex = indexOf(service.getEvent(startEvent));
		} else if (widgetId != Integer.MIN_VALUE) {
			startIndex = WidgetPersistentData.getCurrentEventIndex(this, widgetId);
		}
		if (startIndex < 0 || startIndex >= events.length) {
			AqLog.w(this, "No event to show. Closing.");
			// On this path the view setup is skipped, so flipView, the pull widgets and the
			// indicator stay null; onDestroy's null check on flipView covers this.
			events = new IPushEvent[0];
			closeMe();
			return;
		}

		rowRoot = (ViewGroup) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		final FrameLayout back = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("back_spacer"));

		// The indicator is 6 design pixels wide via getDDP. At a multiplicator of 1.5 that is
		// (int)(9 + 0.5) = 9 device pixels.
		pageIndicator = new VerticalPageIndicator(this, GuiSettings.getDDP(6));
		pageIndicator.setItemCount(events.length);
		flipView = new VerticalFlipView(this);
		pullUp = new PullToNavigate(this, IPullToNavigateListener.NavigationDirection.UP);
		pullDown = new PullToNavigate(this, IPullToNavigateListener.NavigationDirection.DOWN);
		// the pull widgets must be there before the page count and index are set
		flipView.setPullToNavigateWidget(IPullToNavigateListener.NavigationDirection.UP, pullUp);
		flipView.setPullToNavigateWidget(IPullToNavigateListener.NavigationDirection.DOWN, pullDown);
		flipView.setPageFactory(this);
		// The page count is set before the index so that the start index is within range when it
		// is applied.
		flipView.setPageCount(events.length);
		flipView.setPageIndexImmediatly(startIndex);
		flipView.addPageFocusListener(this);
		back.addView(flipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		back.addView(pageIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));

		flipView.requestFocus();
		// resumed is still false here, so this prepares the start page and its neighbours;
		// onResume resumes the page later.
		focusOn(startIndex);
	}

	/**
	 * Compares by identity, so service.getEvent must return the same object as the events snapshot
	 * holds; otherwise the result is -1.
	 */
	private int indexOf(IPushEvent event) {
		for (int i = 0; i < events.length; i++) {
			if (events[i] == event) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public IVFlipPage getPage(int pageNumber) {
		// Pages are created on first request and cached by index; pageNumber must lie within
		// events.
		EventPage page = pages.get(pageNumber);
		if (page == null) {
			page = new EventPage(events[pageNumber]);
			pages.put(pageNumber, page);
		}
		return page;
	}

	@Override
	public void pageFocusChanged(IFlipPageBase focusedPage) {
		// Maps the focused page back to its index by identity; a page that is not in the cache is
		// ignored.
		for (Map.Entry<Integer, EventPage> entry : pages.entrySet()) {
			if (entry.getValue() == focusedPage) {
				focusOn(entry.getKey());
				return;
			}
		}
	}

	/**
	 * Makes the page at index the current one: the old one is paused, pages that are no longer
	 * neighbours are cleaned up, the new one and its neighbours are prepared.
	 */
	private void focusOn(int index) {
		// Focusing the current index again does nothing, so repeated focus reports don't pause and
		// resume the page.
		if (index == currentIndex) {
			return;
		}
		EventPage old = getCurrentPage();
		// The old page is paused only if it was resumed, that is, while the activity is resumed.
		if (old != null && resumed) {
			old.page.onPause();
		}
		currentIndex = index;
		for (Iterator<Map.Entry<Integer, EventPage>> it = pages.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, EventPage> entry = it.next();
			// Drops cached pages more than one step from the new index. Moving from 3 to 4 keeps
			// 3, 4 and 5 and cleans up 2. Removal goes through the iterator so the map is not
			// changed under the loop.
			if (Math.abs(entry.getKey() - index) > 1) {
				entry.getValue().cleanUp();
				it.remove();
			}
		}
		// Prepares the new page and its neighbours, clamped at the ends: index 0 prepares 0 and 1
		// only. getPage creates any that are missing.
		for (int i = Math.max(0, index - 1); i <= Math.min(events.length - 1, index + 1); i++) {
			((EventPage) getPage(i)).page.onPrepare();
		}
		// Asks the core to complete the focused event's data each time it becomes current.
		PushPluginController.instance().requestPushEventCompletion(events[index]);
		if (resumed) {
			getCurrentPage().page.onResume();
		}

		final String current = events[index].getHeadline();
		pullUp.setCurrentName(current);
		pullDown.setCurrentName(current);
		// At either end the target name is empty, since there is no event to pull to.
		pullUp.setTargetName(index > 0 ? events[index - 1].getHeadline() : "");
		pullDown.setTargetName(index < events.length - 1 ? events[index + 1].getHeadline() : "");

		pageIndicator.setCurrentItem(index);
		// A single event shows no indicator. Otherwise the indicator appears and the hide timer
		// restarts, so quick flips keep it visible.
		if (events.length > 1) {
			pageIndicator.appear();
			pageIndicator.removeCallbacks(indicatorHider);
			pageIndicator.postDelayed(indicatorHider, INDICATOR_SHOW_TIME);
		}
	}

	private EventPage getCurrentPage() {
		return pages.get(currentIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before the page is resumed, so focus changes from now on also forward onResume to
		// the new page.
		resumed = true;
		if (getHeader() != null && service != null) {
			getHeader().showTitle(service.getName());
		}
		if (getCurrentPage() != null) {
			getCurrentPage().page.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The current page is paused before resumed is cleared; when doOnCreate closed early there
		// is no page to pause.
		if (resumed && getCurrentPage() != null) {
			getCurrentPage().page.onPause();
		}
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleans up every cached page, then detaches from the flip view; flipView is null when
		// doOnCreate closed early.
		for (EventPage page : pages.values()) {
			page.cleanUp();
		}
		pages.clear();
		if (flipView != null) {
			flipView.removePageFocusListener(this);
			flipView.cleanUp();
		}
		super.onDestroy();
	}

	@Override
	protected boolean listenForOrientation() {
		// Compass updates reach the current page only when the plugin option enables the compass.
		return PluginOptions.ENABLE_COMPASS;
	}

	@Override
	protected void bearingChanged(SensorEvent event) {
		if (getCurrentPage() != null) {
			getCurrentPage().page.bearingChanged(event);
		}
	}

	@Override
	protected void fillMenu(Menu menu) {
		// The share item is added only if the current page can share its event.
		if (getCurrentPage() != null && getCurrentPage().page.canShareEvent()) {
			menu.add(ResourceTranslator.getStringId("send_event"));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getCurrentPage() != null) {
			getCurrentPage().page.shareButtonPressed();
		}
		// Any selected item is treated as share, since share is the only item fillMenu adds; the
		// selection is always consumed.
		return true;
	}

	/**
	 * Reports which action the user chose on the current event; the row starts it.
	 */
	public void actionSelected(IAction action) {
		// Only logs. It indexes events with currentIndex, so it needs a focused page.
		AqLog.i(this, "action " + action.getType() + " chosen on event " + events[currentIndex].getID());
	}

	@Override
	public void onClicked(IDynamicListRow clickedRow) {
		// Clicks always act on the currently focused event.
		final IPushEvent event = events[currentIndex];
		if (clickedRow instanceof CommentsBlockRenderer) {
			// the comment form posts on the event of the current post session
			PostSession.start(event);
			showDialog(DIALOG_ID_COMMENT_FORM);
		} else if (clickedRow instanceof InPlaceEventBlockRenderer || clickedRow instanceof InPlaceCheckinBlockRenderer
				|| clickedRow instanceof CheckinBlockRenderer) {
			final Intent intent = new Intent(this, CheckinsListScreen.class);
			intent.putExtra(CheckinsListScreen.EXTRA_KEY_SERVICE, event.getSubscriptionId());
			intent.putExtra(CheckinsListScreen.EXTRA_KEY_EVENT, event.getID());
			// The event renderer opens the attendee list; the two check-in renderers add the
			// check-ins flag.
			if (!(clickedRow instanceof InPlaceEventBlockRenderer)) {
				intent.putExtra(CheckinsListScreen.EXTRA_KEY_CHECKINS, true);
			}
			startActivity(intent);
		} else if (clickedRow instanceof AddressBlockRenderer) {
			final Intent intent = MapScreenIntentFactory.createMapScreenIntent(this);
			// The map screen gets only the service id, not the clicked event.
			intent.putExtra(BasicMapScreen.EXTRA_KEY_SERVICE_ID, service.getID());
			startActivity(intent);
		}
	}

	/**
	 * One event's page in the flip view: hands the flip view's calls on to its ContentBlockPage
	 * and is the page host the ContentBlockPage paints in (coordinates relative to the page).
	 */
	private class EventPage implements IVFlipPage, IFlipPageHost {

		private final ContentBlockPage page;
		private final Rect bounds = new Rect();

		EventPage(IPushEvent event) {
			// The content page is built once per EventPage and lives until cleanUp. It reads
			// service, rowRoot and flipView, which doOnCreate sets before the flip view first asks
			// for a page.
			page = new ContentBlockPage(DetailScreen.this, service.getName(), rowRoot);
			page.setParentingPageHost(this);
			page.setService(service);
			page.setEvent(event);
			page.setPageBackground(PluginLayout.backgroundFactory.createDrawable(DetailScreen.this));
			page.setOverscrollListener(flipView);
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			// The old size is read before bounds are overwritten, so the page gets both sizes; a
			// new EventPage reports 0 by 0 as its old size.
			final int oldWidth = bounds.width();
			final int oldHeight = bounds.height();
			bounds.set(left, top, right, bottom);
			page.sizeChanged(oldWidth, oldHeight, bounds.width(), bounds.height());
		}

		@Override
		public Rect getBounds() {
			return bounds;
		}

		@Override
		public void paint(Canvas c, int offsetX) {
			page.paint(c, offsetX);
		}

		@Override
		public boolean handleTouchEvent(MotionEvent event) {
			return page.handleTouchEvent(event);
		}

		@Override
		public int handleTrackBallInput(MotionEvent motion) {
			return page.handleTrackBallInput(motion);
		}

		@Override
		public int handleKeyInput(int keycode, KeyEvent event) {
			return page.handleKeyInput(keycode, event);
		}

		/**
		 * Size changes reach the content page through setBounds.
		 */
		@Override
		public void sizeChanged(int oldWidth, int oldHeight, int width, int height) {
		}

		@Override
		public void setParentingPageHost(FlipView np) {
		}

		@Override
		public void cleanUp() {
			// The page is told it is neglected before its resources are cleaned up.
			page.onNeglect();
			page.cleanUp();
		}

		@Override
		public int getMyTop(FlipView.IFlipPage p) {
			// Coordinates are relative to the page: its top is 0 and its bottom is its height.
			return 0;
		}

		@Override
		public int getMyBottom(FlipView.IFlipPage p) {
			return bounds.height();
		}

		@Override
		public int getMyWidth(FlipView.IFlipPage p) {
			return bounds.width();
		}

		@Override
		public int getMyHeight(FlipView.IFlipPage p) {
			return bounds.height();
		}

		@Override
		public void invalidateMe(FlipView.IFlipPage p) {
			// Invalidations from the content page are reported to the flip view as this EventPage,
			// the object the flip view holds.
			flipView.invalidateMe(this);
		}

		@Override
		public void runInUiThread(Runnable r) {
			flipView.runInUiThread(r);
		}

		@Override
		public void postInvalidate() {
			flipView.postInvalidate();
		}

		@Override
		public android.content.Context getContext() {
			return DetailScreen.this;
		}
	}
}
