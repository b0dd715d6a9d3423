/*
 * Runs the shop's entry screen: a row of buttons that open ShopListScreen with different "id"
 * extras, a search overlay with its own input box, and a list of featured channels fed by the shop
 * controller. doOnCreate wires the views once. onResume fetches the featured list from the
 * controller, registers this activity as its job listener and asks for an update, and onPause
 * removes those listeners again. Content-change callbacks are moved to the UI thread before the
 * rows are rebuilt. A menu entry opens a two-field preview dialog whose name and code, kept in
 * static fields, go to PushPluginController, and the answer comes back through
 * registrationComplete. The showSearch flag is carried across configuration changes so an open
 * overlay reappears after recreation.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

/**
 * This activity is the front-end of the shop. It shows several search
 * options and a featured section that contains several lists.
 */
public class ShopMain extends ValtevoActivity implements IShopJobListener, ADynamicListRow.IRowClickListener, IRegistrationListener {
	//Intent Extra
	public static final String TARGET_DECK_POSITION = "targetPosition";

	/**
	 * This is a field to keep track of where channels acquired by this
	 * activity should be added.
	 */
	public static short nextAddPosition = 891;
	
	/** The core listener for the featured channels. */
	private IShopController shopController;
	/** List of featured channels. */
	private DynamicListView featuredList;
	/** True, if the search dialog is shown. */
	private boolean showSearch = false;

	/** Dialog IDs */
	protected static final int DIALOG_ID_PREVIEW = 9821;
	/**
	 * Both dialog IDs are passed to showDialog and matched in createDialog; the progress ID is
	 * also dismissed from RegisterResultShower and removed again when that dialog is dismissed.
	 */
	protected static final int DIALOG_ID_PREVIEW_PROGRESS = 9822;
	
	/** Preview field IDs */
	private static final int DIALOG_PREVIEW_NAME_FIELD_ID = 434221;  
	/**
	 * Fixed view IDs given to the two EditText fields that createDialog builds by code.
	 */
	private static final int DIALOG_PREVIEW_CODE_FIELD_ID = 434222;
	
	/**
	 * Static, so the typed values are shared by all instances of this activity and outlive any one
	 * dialog; the listeners in createDialog keep them current and sendPreviewKey reads them.
	 */
	private static String previewCode = "";
	private static String previewName = "";
	

	//
	// Standard events

	/** Does the basics and, importantly, inflates the xml-layout. */
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// inflate layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// None of the widget lookups below is checked for null, so every widget name used in this
		// method must exist in this layout.
		setContentView(ResourceTranslator.getLayoutId("aq_shop_main"));

		// search input and button
		final AutoCompleteTextView searchInput = (AutoCompleteTextView) findViewById(ResourceTranslator.getWidgetId("search_input"));
		searchInput.addTextChangedListener(new TextWatcher() {
			// Looked up on the first text change and then reused for later changes.
			private Button searchButton;

			@Override
			public void afterTextChanged(Editable txt) {
				if (searchButton == null)
					searchButton = (Button) findViewById(ResourceTranslator.getWidgetId("search_button"));
				// Any non-empty text enables the button; typing one character enables it and
				// deleting it disables it again.
				searchButton.setEnabled(txt.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key releases are handled, so one press of Enter starts at most one search.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// confirm on enter
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startSearch();
						// Consuming Enter keeps the input box from handling the key any further.
						return true;
					}
					// cancel on back
					else if (keyCode == KeyEvent.KEYCODE_BACK) {
						hideSearch();
					}
				}
				// Back is not consumed here, so after the overlay is hidden the key still travels
				// on to the activity's own key handling.
				return false;
			}
		});
		searchInput.setHint(ResourceTranslator.getString(this, "enter_keywords"));
		// remove keyboard when focus is lost
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Closes the soft keyboard whenever the input box loses focus.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		Button searchButton = (Button) findViewById(ResourceTranslator.getWidgetId("search_button"));
		searchButton.setText(ResourceTranslator.getString(this, "search"));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// directly search
				startSearch();
			}
		});
		// touching outside the search box closes the overlay
		findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSearch();
				// Returning true consumes the touch, so it does not reach the views under the
				// filler.
				return true;
			}
		});

		// Holds what onRetainNonConfigurationInstance returned before the activity was recreated:
		// a Boolean copy of showSearch, or null on a fresh start.
		Object lastConfiguration = getLastNonConfigurationInstance();
		if (lastConfiguration != null && lastConfiguration instanceof Boolean && ((Boolean)lastConfiguration).booleanValue()) {
			// Reopens the overlay after recreation; onPause hides the view with hideSearch(false),
			// so the flag is still true when it is retained.
			showSearch = true;
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.VISIBLE);
		} else {
			showSearch = false;
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.GONE);
		}

		// style top buttons
		findViewById(ResourceTranslator.getWidgetId("shop_buttons_panel")).setBackgroundColor(PluginColors.shop_Background);
		
		// style the headline
		TextView headline = (TextView) findViewById(ResourceTranslator.getWidgetId("shopmain_featured_headline"));
		headline.setText(ResourceTranslator.getString(this, "featured_channels"));
		headline.setBackgroundColor(PluginColors.shop_FeaturedBackground);
		headline.setTextColor(PluginColors.shop_FeaturedHeadline);

		// style button
		TextView all = (TextView) findViewById(ResourceTranslator.getWidgetId("shopmain_all"));
		formatButton(all, "all");
		all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allPressed();
			}
		});
		// The all button is styled and wired but hidden at once; nothing in this class makes it
		// visible again.
		all.setVisibility(View.GONE);

		// style button
		TextView categories = (TextView) findViewById(ResourceTranslator.getWidgetId("shopmain_categories"));
		formatButton(categories, ResourceTranslator.getString(this, "categories"));
		categories.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categoriesPressed();
			}
		});

		// style button
		TextView search = (TextView) findViewById(ResourceTranslator.getWidgetId("shopmain_search"));
		formatButton(search, ResourceTranslator.getString(this, "search"));
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchPressed();
			}
		});

		// style button
		TextView mySubscriptions = (TextView) findViewById(ResourceTranslator.getWidgetId("shopmain_my_subscriptions"));
		formatButton(mySubscriptions, ResourceTranslator.getString(this, "my_channels"));
		mySubscriptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mySubscriptionsPressed();
			}
		});

		// set up the featured list
		ViewListHost vlist = new ViewListHost(this);
		// The DynamicListView is built on the ViewListHost, and that host is the view placed into
		// the spacer frame.
		featuredList = new DynamicListView(vlist);
		((FrameLayout) findViewById(ResourceTranslator.getWidgetId("shopmain_featured_spacer"))).addView(vlist);
		// Shown while the list has no rows; handleLoadingStatusChanged swaps in a different
		// message once loading ends.
		featuredList.setEmptyMessage(ResourceTranslator.getString(this, "loading_featured_channels"));
		featuredList.getEmptyMessagePaint().setColor(PluginColors.shoplist_Title);
		featuredList.getEmptyMessagePaint().setTextSize(getResources().getDimension(ResourceTranslator.getDimensionsId("shoplist_empty_text_size")));
		featuredList.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
		featuredList.setFadeColor(PluginColors.shadowColorLight);
		
		// shadows
		int sc = PluginColors.shadowColorLight;
		// Two-stop gradient from the light shadow color to the same RGB at alpha 0, so a color
		// with alpha 0x40 fades from that shade to fully transparent.
		int[] contentShadowColors = { sc, Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc)) };
		GradientDrawable shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, contentShadowColors);
		FrameLayout topShadow = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("top_shadow"));
		topShadow.setBackgroundDrawable(shadowDrawable);
		topShadow.setMinimumHeight(PluginLayout.SHADOW_WIDTH_LIGHT);
		// Raised above its sibling views so the shadow is drawn on top of them.
		topShadow.bringToFront();
		
		if(getIntent().hasExtra(TARGET_DECK_POSITION)){
			// The extra is known to exist here, so the default value is used only when it is not
			// stored as a short.
			nextAddPosition = getIntent().getExtras().getShort(TARGET_DECK_POSITION, (short) 893);
			// Removed after reading so later checks of this intent do not apply the position
			// again.
			getIntent().removeExtra(TARGET_DECK_POSITION);
		}
	}
	
	

	@Override
	protected void postOnCreate(Bundle savedInstanceState) {
		super.postOnCreate(savedInstanceState);
		// Runs after the base class's postOnCreate so that the header button can be hidden once
		// the base setup has run.
		header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
	}

	/** Hides the keyboard for the searchInput and removes the dialog. */
	protected void hideSearch(boolean resetShowSearchFlag) {
		// do things
		View v = findViewById(ResourceTranslator.getWidgetId("search_overlay"));
		v.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		// Callers pass false when only the view should disappear while the overlay must still
		// count as open for recreation, as onPause does.
		if (resetShowSearchFlag)
			showSearch = false;
	}

	/** Hides the search overlay and resets the search flag. */
	protected void hideSearch() {
		hideSearch(true);
	}

	/** Reports leaving the shop on back or home. */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// report exit from shop
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
			PushPluginController.instance().getAnalyticsReporter().reportShopLeft();
		// The key is always passed on to the base class, so the analytics report does not change
		// how back or home behave.
		return super.onKeyUp(keyCode, event);
	}

	/** Hides the search dialog if it is visible */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed only while the overlay is open; otherwise the base class decides.
		if (keyCode == KeyEvent.KEYCODE_BACK && showSearch){
			hideSearch();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/** Opens the search screen, if we are here, we are in the top hierarchy. */
	@Override
	public boolean onSearchRequested() {
		// Replaces the framework's default search launch with this activity's own overlay and
		// reports the request as handled.
		searchPressed();
		return true;
	}

	/**
	 * Launches the ShopListScreen with a search and the keywords from the
	 * searchInput edit box. Also hides the search overlay and the keyboard.
	 */
	protected void startSearch() {
		AutoCompleteTextView inputBox = (AutoCompleteTextView) findViewById(ResourceTranslator.getWidgetId("search_input"));
		// The typed text is sent unchanged to ShopListScreen as the "search" extra.
		String searchString = inputBox.getText().toString();
		// hide input
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
		// have a search string?
		if (searchString.length() > 0) {
			Intent searchIntent = new Intent(getBaseContext(), ShopListScreen.class);
			searchIntent.putExtra("search", searchString);
			startActivity(searchIntent);
			// Unlike hideSearch, this hides only the view and leaves showSearch as it was.
			findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.GONE);
		}
	}

	/**
	 * Queries the core for updates in the featured channel section and starts
	 * the upgrade process.
	 */
	@Override
	protected void onResume() {
		// Fetched again on every resume; onPause and handleContentChanged use this field, so they
		// depend on this call having run first.
		shopController = PushPluginController.instance().getShopController(); 
		header.showTitle(ResourceTranslator.getString(getApplicationContext(), "channel_store_title"));
		// get featured channels
		IShopList featuredChannels = shopController.getFeaturedChannels(false);
		// 'hotwire' loading state
		handleLoadingStatusChanged(featuredChannels, featuredChannels.getLoadingState(), featuredChannels.getLoadingState());
		// start listening
		featuredChannels.addJobListener(this);
		// Before this point the status handler has been called once with old and new state equal,
		// so the header and empty message already match the list; the listener is added before the
		// update request so that changes raised by it reach this activity.
		shopController.requestUpdate(featuredChannels);
		// just in case
		repopulateFeaturedList(featuredChannels);
		super.onResume();
	}

	/**
	 * Repaint the list that shows featured channels.
	 * 
	 * @param featuredChannels
	 *            the list that is currently displayed
	 */
	private void repopulateFeaturedList(IShopList featuredChannels) {
		// Null after onDestroy, so a repopulation posted late to the UI thread does nothing.
		if (featuredList != null) {
			// Rows are rebuilt from scratch on each call, so the list mirrors getChannels in
			// order; three jobs give three rows, first job on top.
			featuredList.clearSynched();
			IShopJob[] listEntries = featuredChannels.getChannels();
			ShopListRow toAdd;
			for (int i = 0, l = listEntries.length; i < l; i++) {
				// add to list
				toAdd = new ShopListRow(this, featuredList, listEntries[i]);
				toAdd.setRotationIndentEffect(true);
				toAdd.setRowClickListener(this);
				// Each row gets its own ColorDrawable instead of sharing one.
				toAdd.setBackground(new ColorDrawable(PluginColors.background));
				featuredList.addRowSynch(toAdd);
			}
		}
	}

	/** Stops listening for featured channel updates and hides the search overlay. */
	@Override
	protected void onPause() {
		// Gets the featured list from the controller again and removes every job listener on it,
		// not only this activity.
		shopController.getFeaturedChannels(false).removeAllJobListeners();
		// Passing false keeps showSearch, so onRetainNonConfigurationInstance can still report an
		// open overlay.
		hideSearch(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		shopController = null;
		// cleanUp runs before the field is cleared; after that, repopulateFeaturedList skips all
		// work.
		featuredList.cleanUp();
		featuredList = null;
		super.onDestroy();
	}

	/** Retain the state of the search overlay and return a 'Boolean'. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// doOnCreate reads this value back through getLastNonConfigurationInstance.
		return new Boolean(showSearch);
	}

	/** Starts the activity with the category root. */
	protected void categoriesPressed() {
		Intent catalogIntent = new Intent(getBaseContext(), ShopListScreen.class);
		// ShopListScreen picks its list from the "id" extra; allPressed and mySubscriptionsPressed
		// pass other negative values.
		catalogIntent.putExtra("id", -1L);
		startActivity(catalogIntent);
	}

	/** Shows the search/suggestion overlay and revives the keyboard. */
	protected void searchPressed() {
		showSearch = true;
		findViewById(ResourceTranslator.getWidgetId("search_overlay")).setVisibility(View.VISIBLE);
		TextView inputBox = (TextView) findViewById(ResourceTranslator.getWidgetId("search_input"));
		// Makes the keyboard's action key show as a search action.
		inputBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// has text?
		findViewById(ResourceTranslator.getWidgetId("search_button")).setEnabled(inputBox.getText().length() > 0);
		// highlight for convenience
		inputBox.requestFocus();
		// attack Keyboard!
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is closed explicitly, which hideSearch and
		// startSearch both do.
		imm.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
	}

	/** Starts the activity with the all-category. */
	protected void allPressed() {
		// bring up the same list screen as always
		Intent allIntent = new Intent(getBaseContext(), ShopListScreen.class);
		allIntent.putExtra("id", -6L);
		startActivity(allIntent);
	}

	/** Starts the activity with the channels category. */
	protected void mySubscriptionsPressed() {
		// bring up the same list screen as always
		Intent mySubscriptionsIntent = new Intent(getBaseContext(), ShopListScreen.class);
		mySubscriptionsIntent.putExtra("id", -4L);
		startActivity(mySubscriptionsIntent);
	}

	/**
	 * Styles a button with configured style data.
	 * 
	 * @param toFormat
	 *            the view that represents the button
	 * @param label
	 *            the label to be printed on the button
	 */
	private void formatButton(TextView toFormat, String label) {
		// change button
		toFormat.setCursorVisible(true);
		toFormat.setBackgroundResource(ResourceTranslator.getDrawableId("aq_list_button"));
		toFormat.setFocusable(true);
		toFormat.setText(label);
		toFormat.setTextColor(PluginColors.shoplist_ButtonText);
		// tweak for landscape
		boolean landscape = this.findViewById(ResourceTranslator.getWidgetId("shopmain_featured_headline")).getHeight() < 3;
		// A headline shorter than 3 pixels is taken as landscape and gets 12 pixels of drawable
		// padding; any taller headline gets 20.
		toFormat.setCompoundDrawablePadding(landscape ? 12 : 20);
	}

	//
	// Menu

	@Override
	protected void fillMenu(Menu toEnrich) {
		final MenuItem addPrevCode = toEnrich.add(getResources().getString(ResourceTranslator.getStringId("enter_preview_code")));
		addPrevCode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {				
				// Opens the dialog that createDialog builds for DIALOG_ID_PREVIEW.
				showDialog(DIALOG_ID_PREVIEW);
				return true;
			}
		});
	}
	
	/**
	 * Builds the preview input dialog and its progress dialog; any other id is handed to the base
	 * class.
	 */
	@Override
	protected Dialog createDialog(int id) {
		if(id == DIALOG_ID_PREVIEW){
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(ResourceTranslator.getString(this, "enter_preview_code"));
			b.setCancelable(true);
			
			LinearLayout view = new LinearLayout(this);
			view.setOrientation(LinearLayout.VERTICAL);
			
			EditText nameField = new EditText(this);
			nameField.setId(DIALOG_PREVIEW_NAME_FIELD_ID);
			nameField.setHint(getString("user_name"));
			nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Copies the box text whenever focus is gained or lost, alongside the watcher
					// below.
					previewName = ((EditText)v).getText().toString(); 
				}
			});
			nameField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Updated on every edit, so previewName holds the full current text when OK is
					// pressed.
					previewName = s.toString(); 
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});

			EditText codeField = new EditText(this);
			codeField.setId(DIALOG_PREVIEW_CODE_FIELD_ID);
			codeField.setHint(getString("preview_code"));
			codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					previewCode = ((EditText)v).getText().toString(); 
				}
			});
			codeField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					previewCode = s.toString(); 
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});

			view.addView(nameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			view.addView(codeField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			b.setView(view);
			// OK closes the dialog first and then validates; invalid input only shows a toast, and
			// the dialog stays closed.
			b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendPreviewKey();
				}
			});
			return b.create();
		}
		if(id == DIALOG_ID_PREVIEW_PROGRESS){
			ProgressDialog progressDialog = new ProgressDialog(this, 0);
			progressDialog.setCanceledOnTouchOutside(false);
			// The message is built once, from the name and code at creation time; the dismiss
			// listener removes the dialog, so the next showDialog builds it again with fresh
			// values.
			progressDialog.setMessage(getString("sending_preview_code")+previewName+","+previewCode);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(DIALOG_ID_PREVIEW_PROGRESS);
				}
			});
			return progressDialog;
		}
		return super.createDialog(id);
	}
	
	protected void sendPreviewKey() {
		// Both values need at least three characters; a code of "ab" fails with the code message
		// before the name is even checked.
		if(previewCode != null && previewCode.length() >= 3){
			if(previewName != null && previewName.length() >= 3){
				showDialog(DIALOG_ID_PREVIEW_PROGRESS);
				// This activity is passed as the IRegistrationListener, so the outcome arrives in
				// registrationComplete.
				PushPluginController.instance().addPreviewCode(previewName, previewCode, this);
			}
			else
				Toast.makeText(this, getString("preview_name_invalid"), Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString("preview_code_invalid"), Toast.LENGTH_LONG).show();
	}

	//
	// Interface Listeners

	@Override
	public void registrationComplete(String error) {
		// The toast and dialog work are posted to the UI thread, since this callback is not
		// guaranteed to run there.
		runOnUiThread(new RegisterResultShower(error));
	}
	
	/**
	 * Carries the error text from the callback into a runnable that runs on the UI thread.
	 */
	private class RegisterResultShower implements Runnable {
		private final String error;
		public RegisterResultShower(String error) {
			this.error = error;
		}
		@Override
		public void run() {
			try{
				// Any failure here, such as the progress dialog no longer being shown, is printed
				// and ignored so that the result toast still appears.
				dismissDialog(DIALOG_ID_PREVIEW_PROGRESS);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
			// A null or empty error counts as success; any other text is appended to the error
			// message.
			if(error == null || error.length() < 1)
				Toast.makeText(ShopMain.this, getString("preview_code_sent"), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(ShopMain.this, getString("preview_code_error")+error, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void handleContentChanged(IShopJob changedJob) {
		// Compared by identity with the controller's current featured list; updates for any other
		// job are only logged to stderr.
		if (changedJob == shopController.getFeaturedChannels(false))
			runOnUiThread(new AsynchRepopulator((IShopList) changedJob));
		else
			System.err.println("[ShopMain] Weird: Got an update for an unknwon shopjob: "+changedJob);
	}

	/**
	 * Carries the changed list to the UI thread, where repopulateFeaturedList rebuilds the rows.
	 */
	private class AsynchRepopulator implements Runnable {
		private final IShopList changedJob;
		
		public AsynchRepopulator(IShopList changedJob) {
			this.changedJob = changedJob;
		}
		
		@Override
		public void run() {
			repopulateFeaturedList(changedJob);
		}
	}


	@Override
	public void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus) {
		// Statuses 3 and 4 end the header's loading indicator and switch the empty message; 1 and
		// 2 show the indicator; any other value also ends it.
		if(nuStatus == 4 || nuStatus == 3) {
			// done
			header.showLoadingDone();
			featuredList.setEmptyMessage(ResourceTranslator.getString(this, "no_channels_found"));
		}
		else if (nuStatus == 2 || nuStatus == 1) {
			// some progessbar
			header.showLoading();
		}
		else
			header.showLoadingDone();
		// postInvalidate can be called from any thread and makes the list redraw with its current
		// empty message.
		featuredList.postInvalidate();
	}

	//
	// Row click listener

	@Override
	public void onClicked(IDynamicListRow clickedRow) {
		// The cast holds because repopulateFeaturedList only ever adds ShopListRow instances to
		// this list.
		IShopJob job = ((ShopListRow) clickedRow).getJob();
		if (job instanceof IShopChannel) {
			Intent detailIntent = new Intent(getBaseContext(), ShopDetailScreen.class);
			// The detail screen receives the channel's ID as the "chanID" extra.
			detailIntent.putExtra("chanID", ((IShopChannel) job).getID());
			startActivity(detailIntent);
		}
		else {
			// A job that is not a channel is treated as a list, and only its name is shown.
			Toast.makeText(this, ((IShopList)job).getName(), Toast.LENGTH_SHORT).show();
		}
	}
}
