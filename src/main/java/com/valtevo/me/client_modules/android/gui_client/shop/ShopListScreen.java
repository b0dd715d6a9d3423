/*
 * Displays one shop list, either a list fetched by ID or the results of a channel search, as rows
 * of categories followed by channels in a DynamicListView. doOnCreate builds the widgets once, and
 * onResume decides the mode from the launching intent, fetches the list from the shop controller,
 * registers this screen as its job listener and fills the view. onPause removes the listeners
 * again, so lists only call back while the screen is in the foreground. Content and status
 * callbacks, sort button presses and the trailing loading row all funnel into repopulateView,
 * which rebuilds every row from the current shownList and sorting.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.LoadingMoreRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

import java.util.HashSet;

public class ShopListScreen extends ValtevoActivity implements
		ADynamicListRow.IRowClickListener, IShopJobListener,
		LoadingMoreRow.IFirstTimeShownHandler {

	/**
	 * Intent extra holding the long ID of the list to show; when it is present the screen is not
	 * in search mode.
	 */
	public static final String EXTRA_KEY_LIST_ID = "id";

	public static final String EXTRA_KEY_SEARCH_STRING = "search";

	/**
	 * Optional int extra copied into sorting, using the same values as the sort buttons; it takes
	 * the place of the list's own sorting, and a sort button's pick is kept in it.
	 */
	public static final String EXTRA_KEY_SORTING = "sortng";

	private RelativeLayout sortByPopButton;

	private RelativeLayout sortByAgeButton;

	private DynamicListView listView;

	private boolean inSearchMode;

	private String searchString;

	private long ID;

	/**
	 * 0 sorts channels by popularity and 1 by age, as the sort buttons set them; a negative value
	 * makes repopulateView use the list's unsorted getChannels().
	 */
	private byte sorting = 0;

	/**
	 * The list whose rows are shown and whose job listener this screen is; it is null until
	 * onResume has loaded one.
	 */
	private IShopList shownList;

	/**
	 * Row appended after the channels while the list has more pages; its first display triggers
	 * handleFirstDisplay, which requests the next page.
	 */
	private LoadingMoreRow loadingPageRow;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_shop_list"));

		final AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(ResourceTranslator
				.getWidgetId("search_input"));

		searchBox.addTextChangedListener(new TextWatcher() {
			private Button searchButton;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button is looked up on the first text change and cached in the watcher's own
				// field, so later keystrokes skip findViewById.
				if (searchButton == null)
					searchButton = (Button) findViewById(ResourceTranslator
							.getWidgetId("search_button"));
				// Keeps the search button disabled while the box is empty, e.g. clearing "news"
				// back to "" disables it again.
				searchButton.setEnabled(s.length() > 0);

			}
		});

		searchBox.setOnKeyListener(new AutoCompleteTextView.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacts only to key release so a single Enter press starts one search, not two.
				if (event.getAction() == KeyEvent.ACTION_UP
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					startSearch();
				}
				// Returning false leaves the key event to the text box's default handling.
				return false;
			}
		});

		searchBox.setHint(ResourceTranslator.getString(this, "enter_keywords"));

		Button searchButton = (Button) findViewById(ResourceTranslator
				.getWidgetId("search_button"));
		searchButton.setText(ResourceTranslator.getString(this, "search"));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

		sortByPopButton = (RelativeLayout) findViewById(ResourceTranslator
				.getWidgetId("sort_by_pop"));
		((TextView) sortByPopButton.findViewById(ResourceTranslator
				.getWidgetId("sort_by_pop_text")))
				.setText(ResourceTranslator.getString(this,
						"sort_by_popularity"));
		sortByPopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortByButtonPressed((byte) 0);
			}
		});

		sortByAgeButton = (RelativeLayout) findViewById(ResourceTranslator
				.getWidgetId("sort_by_age"));
		((TextView) sortByAgeButton.findViewById(ResourceTranslator
				.getWidgetId("sort_by_age_text")))
				.setText(ResourceTranslator.getString(this, "sort_by_age"));
		sortByAgeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortByButtonPressed((byte) 1);
			}
		});

		FrameLayout separator = (FrameLayout) findViewById(ResourceTranslator
				.getWidgetId("top_separator"));
		// Draws a shadow that fades from half-transparent grey at the top to fully transparent at
		// the bottom.
		separator.setBackgroundDrawable(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						Color.argb(128, 102, 102, 102),
						Color.argb(0, 102, 102, 102) }));

		ViewListHost host = new ViewListHost(this);
		listView = new DynamicListView(host);
		listView.setBackground(PluginLayout.backgroundFactory
				.createDrawable(this));
		listView.setFadeColor(PluginColors.shadowColorDeep);
		// The empty message stays in place until handleLoadingStatusChanged replaces it with "no
		// channels found" once the list reports status 3 or 4.
		host.setFocusable(true);
		listView.setEmptyMessage(ResourceTranslator.getString(this,
				"loading_channels"));
		listView.getEmptyMessagePaint().setColor(PluginColors.shoplist_Title);
		listView.getEmptyMessagePaint().setTextSize(
				getResources().getDimension(
						ResourceTranslator
								.getDimensionsId("shoplist_empty_text_size")));

		FrameLayout spacer = (FrameLayout) findViewById(ResourceTranslator
				.getWidgetId("content_spacer"));
		spacer.addView(host);

		loadingPageRow = new LoadingMoreRow(this, true);
		loadingPageRow.setFirstShownHandler(this);
	}

	@Override
	protected void postOnCreate(Bundle savedInstanceState) {
		super.postOnCreate(savedInstanceState);
		header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
	}

	/**
	 * Replaces shownList with a search for the text currently in the box. The old list's listeners
	 * are removed before the swap, so it no longer triggers repopulateView.
	 */
	protected void startSearch() {
		searchString = ((AutoCompleteTextView) findViewById(ResourceTranslator
				.getWidgetId("search_input"))).getText().toString();
		shownList.removeAllJobListeners();
		shownList = PushPluginController.instance().getShopController()
				.searchChannels(searchString);
		shownList.addJobListener(this);
		// The same state is passed as old and new status, so the header and empty message match
		// the new list at once.
		handleLoadingStatusChanged(shownList, shownList.getLoadingState(),
				shownList.getLoadingState());
		repopulateView();
	}

	/**
	 * Does nothing when the chosen order is already active, which avoids rebuilding every row.
	 */
	protected void sortByButtonPressed(byte nuSorting) {
		if (sorting != nuSorting) {
			sorting = nuSorting;
			getIntent().putExtra(EXTRA_KEY_SORTING, (int) nuSorting);
			updateSortButtons();
			repopulateView();
		}
	}

	private void updateSortButtons() {
		// The two buttons are exclusive: exactly one shows the "on" indicator and bold text,
		// decided only by whether sorting is 0.
		boolean sortedByPop = sorting == 0;
		((ImageView) sortByPopButton.findViewById(ResourceTranslator
				.getWidgetId("pop_on_indicator")))
				.setImageResource(ResourceTranslator.getDrawableId(sortedByPop ? "aq_indicator_on"
						: "aq_indicator_off"));
		((TextView) sortByPopButton.findViewById(ResourceTranslator
				.getWidgetId("sort_by_pop_text"))).setTypeface(Typeface.DEFAULT,
				sortedByPop ? Typeface.BOLD : Typeface.NORMAL);

		((ImageView) sortByAgeButton.findViewById(ResourceTranslator
				.getWidgetId("age_on_indicator")))
				.setImageResource(ResourceTranslator
						.getDrawableId(sortedByPop ? "aq_indicator_off"
								: "aq_indicator_on"));
		((TextView) sortByAgeButton.findViewById(ResourceTranslator
				.getWidgetId("sort_by_age_text"))).setTypeface(Typeface.DEFAULT,
				!sortedByPop ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A list ID extra selects list mode. Without it the search string extra is used, and its
		// text is written into the search box.
		if (getIntent().getExtras().containsKey(EXTRA_KEY_LIST_ID)) {
			ID = getIntent().getLongExtra(EXTRA_KEY_LIST_ID, -3);
			// Only IDs -1 and -4 set a title here; other IDs leave the header as it is.
			if (ID == -1L) {
				header.showTitle(ResourceTranslator
						.getString(this, "categories"));
			} else if (ID == -4L) {
				header.showTitle(ResourceTranslator.getString(this,
						"my_channels"));
			}
			inSearchMode = false;
		} else {
			searchString = getIntent().getStringExtra(EXTRA_KEY_SEARCH_STRING);
			((AutoCompleteTextView) findViewById(ResourceTranslator
					.getWidgetId("search_input"))).setText(searchString);
			inSearchMode = true;
		}
		// The search input row is only visible in search mode.
		findViewById(ResourceTranslator.getWidgetId("search_overlay_input_row"))
				.setVisibility(inSearchMode ? View.VISIBLE : View.GONE);
		if (getIntent().getExtras().containsKey(EXTRA_KEY_SORTING)) {
			sorting = (byte) getIntent().getIntExtra(EXTRA_KEY_SORTING, 0);
		}
		IShopController shopController = PushPluginController.instance()
				.getShopController();
		if (inSearchMode) {
			shownList = shopController.searchChannels(searchString);
			header.showTitle(ResourceTranslator.getString(this, "search"));
			shownList.addJobListener(this);
		} else {
			shownList = shopController.getListByID(ID);
			// An unknown list ID logs an error and closes the screen before any listener is added
			// or any view is filled.
			if (shownList == null) {
				Log.e("Valtevo", "[ShopListScreen] called without valid list ("
						+ ID + "). Aborted!");
				closeMe();
				return;
			}
			shownList.addJobListener(this);
			// In list mode a refresh of the list is requested each time the screen resumes; search
			// mode only re-runs the search.
			shopController.requestUpdate(shownList);
		}
		PushPluginController.instance().getAnalyticsReporter()
				.reportShopListView(shownList);
		handleLoadingStatusChanged(shownList, shownList.getLoadingState(),
				shownList.getLoadingState());
		// The list's own sorting, unless the extra or the user's pick (kept in the extra) asks
		// for one.
		if (!getIntent().getExtras().containsKey(EXTRA_KEY_SORTING))
			sorting = shownList.getCurrentSorting(); // happens after updating the
														// list!
		updateSortButtons();
		repopulateView();
	}

	@Override
	public void handleFirstDisplay(LoadingMoreRow firstDisplayed) {
		// Asks for the next page in the current sort order only while the list reports more
		// elements; the new page arrives through handleContentChanged.
		if (shownList != null && shownList.hasMoreElements(sorting)) {
			IShopController shopController = PushPluginController.instance()
					.getShopController();
			shopController.requestNextPage(shownList, sorting);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the addJobListener calls in onResume and startSearch, so a paused screen
		// receives no list callbacks.
		if (shownList != null)
			shownList.removeAllJobListeners();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		listView.cleanUp();
		listView = null;
		if (loadingPageRow != null)
			loadingPageRow.cleanUp();
		loadingPageRow = null;
		super.onDestroy();
	}

	@Override
	protected void fillMenu(Menu toEnrich) {
	}

	@Override
	public void onClicked(IDynamicListRow clickedRow) {
		if (!(clickedRow instanceof ShopListRow)) {
			Logger.log(
					"[ShopListScreen] weird: the clicked row is not a ShopListRow ??",
					"er");
		} else {
			ShopListRow slr = (ShopListRow) clickedRow;
			IShopJob job = slr.getJob();
			Intent i;
			// A row holding a list opens another ShopListScreen for that list's ID; any other job
			// is treated as a channel and opens its detail screen.
			if (job instanceof IShopList) {
				i = new Intent(getBaseContext(), ShopListScreen.class);
				i.putExtra(EXTRA_KEY_LIST_ID, ((IShopList) job).getID());
			} else {
				i = new Intent(getBaseContext(), ShopDetailScreen.class);
				i.putExtra("chanID", ((IShopChannel) job).getID());
			}
			// The current search string is written into this screen's own intent, so onResume
			// after coming back repeats the latest search rather than the one the screen was
			// launched with.
			if (inSearchMode) {
				getIntent().putExtra(EXTRA_KEY_SEARCH_STRING, searchString);
			}
			startActivity(i);
		}
	}

	@Override
	public void handleContentChanged(IShopJob changedJob) {
		// Whatever thread reports the change, the rebuild is posted so that it runs on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				repopulateView();
			}
		});
	}

	@Override
	public void handleLoadingStatusChanged(final IShopJob changedJob,
			byte oldStatus, final byte nuStatus) {
		// Statuses 3 and 4 end loading and switch the empty text to "no channels found", 1 and 2
		// show the header's loading indicator, and any other value only ends it.
		if (nuStatus == 4 || nuStatus == 3) {
			listView.setEmptyMessage(ResourceTranslator.getString(this,
					"no_channels_found"));
			header.showLoadingDone();
		} else if (nuStatus == 2 || nuStatus == 1) {
			header.showLoading();
		} else {
			header.showLoadingDone();
		}
		// postInvalidate can be called from any thread, so this method does not need to be run
		// through runOnUiThread.
		listView.postInvalidate();
	}

	/**
	 * Rebuilds the whole list from scratch: categories first, then channels in the current order,
	 * then the loading row if more pages exist.
	 */
	private synchronized void repopulateView() {
		listView.clearSynched();
		if (shownList == null)
			return;
		IShopJob[] elements = shownList.getCategories();
		int count = elements.length;
		for (int i = 0; i < count; ++i) {
			ShopListRow toAdd = new ShopListRow(this, listView, elements[i]);
			prepareRow(toAdd);
			listView.addRowSynch(toAdd);
		}

		// channels of services carrying these tags are not listed
		HashSet<Long> ignoreIDs = new HashSet<Long>();
		IPluginController ppc = PushPluginController.instance();
		IService[] ignores;
		// Feed IDs of services tagged with any configured ignore tag or with "locwall" are
		// collected into one set and checked for each channel.
		for (String tagName : PluginOptions.CHANNEL_IGNORE_TAGS) {
			ignores = ppc.getServicesWithTag(tagName);
			for (IService ignored : ignores) {
				ignoreIDs.add(((Service) ignored).getFeedID());
			}
		}
		ignores = ppc.getServicesWithTag("locwall");
		for (IService ignored : ignores) {
			ignoreIDs.add(((Service) ignored).getFeedID());
		}

		if (sorting < 0) {
			elements = shownList.getChannels();
		} else {
			elements = shownList.getChannels(sorting);
		}
		count = elements.length;
		for (int i = 0; i < count; ++i) {
			IShopChannel currentChannel = (IShopChannel) elements[i];
			if (ignoreIDs.contains(currentChannel.getID())) {
				continue;
			}
			ShopListRow toAdd = new ShopListRow(this, listView, currentChannel);
			prepareRow(toAdd);
			listView.addRowSynch(toAdd);
		}
		// count covers all channels fetched, including ignored ones, so the loading row is also
		// added when every channel on the page was filtered out.
		if (count > 0 && shownList.hasMoreElements(sorting)) {
			// The same row instance is reset before each re-add because the view was cleared at
			// the start of this method.
			loadingPageRow.reinit(this);
			loadingPageRow.resetWithNewTag(null);
			listView.addRowSynch(loadingPageRow);
		}
		boolean sortable = shownList.isUserSortable();
		View selectView = findViewById(ResourceTranslator
				.getWidgetId("sort_select"));
		// Visibility is only touched when the sortable flag differs from what is shown. The
		// separator is updated in the same branch and stays visible when either the list is
		// sortable or the screen is in search mode.
		if (sortable != (selectView.getVisibility() == View.VISIBLE)) {
			findViewById(
					ResourceTranslator.getWidgetId("sort_select"))
					.setVisibility(sortable ? View.VISIBLE : View.GONE);
			findViewById(
					ResourceTranslator.getWidgetId("top_separator"))
					.setVisibility(
							(sortable || inSearchMode) ? View.VISIBLE
									: View.GONE);
		}		
	}

	/**
	 * Adds all necessary callbacks and sets the background.
	 * 
	 * @param row
	 *            The row to prepare
	 */
	private void prepareRow(ShopListRow row) {
		// Routes clicks to onClicked, which opens the next list or the detail screen.
		row.setRowClickListener(this);
		row.setBackground(new ColorDrawable(PluginColors.background));
	}
}
