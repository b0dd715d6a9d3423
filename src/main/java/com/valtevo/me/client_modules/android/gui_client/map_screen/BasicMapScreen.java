/*
 * Drives a map activity by delegation: the hosting Activity forwards its lifecycle, menu, key,
 * dialog and activity-result callbacks here. This object builds the layout (header, footer, map
 * view, route and street-view buttons, search row), swaps content overlays, and runs address
 * searches. A search starts on the UI thread in startSearch. It runs either inside the overlay or
 * on a background thread that geocodes with retries and posts results back through runOnUiThread
 * to dialogs or the overlay. Push events, plugin status and position updates become overlay
 * invalidations posted to the UI thread. Recent searches, last results and bearing are static and
 * shared by every instance. onCreate must run before any other call. onDestroy nulls mapScreen,
 * mapView and overlay, so callbacks copy these into locals and test them for null.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.geocoder.AndroidAddress;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.MapOverlayFactory;
import com.valtevo.me.client_modules.android.plugin.ValtevoControlActivity;
import com.valtevo.me.client_modules.android.plugin.IFooter;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IPluginActivityCallbackReceiver;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.street_view.IStreetViewCheckWaiter;
import com.valtevo.me.client_modules.android.street_view.StreetViewAvailabilityCache;
import com.valtevo.me.client_modules.android.tools.PositionSimulator;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ViewFader;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;
import com.mapabc.mapapi.Geocoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Registers itself as event, plugin-status, position and orientation-sensor listener in onResume
 * and removes all four in onPause, so these callbacks are wired up only between those two calls.
 */
public class BasicMapScreen implements IEventListener, IPluginStatusListener, IPositionUpdateListener, SensorEventListener {

	/**
	 * Storage key under which the recent-search list is both read and written; the load and store
	 * calls also pass the same byte 2 as their last argument.
	 */
	private static final String RECENT_ADDRESS_SEARCHES_KEY = "com.valtevo.me.client_modules.android.gui.mapscrn";
	public static final int LOCATION_UPDATE_MIN_TIME		= 7500;		// ms
	public static final int LOCATION_UPDATE_MIN_DISTANCE 	= 25; 		// m
	/**
	 * Geocoding attempts per search; with a geocoder that always throws, a search sleeps 4 × 2000
	 * ms = 8 s in total before the failure is reported.
	 */
	protected static final int MAX_SEARCH_GEOCODE_TRIALS	= 4;
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog only after the overlay has
	 * declined them, so an overlay handling the same id would take precedence.
	 */
	private static final int RESULT_DIALOG					= 219;
	private static final int QUICK_TIP_FIRST_MAP			= 221;
	private static final int QUICK_TIP_FIRST_RETURN_ID		= 222;
	private static final int NO_RESULTS_DIALOG_ID			= 233;
	private static final int QUICK_TIP_FIRST_FAKE_SET_ID = 223;
	/**
	 * onResume offers the first-map quick tip only once timesOpened exceeds this, which is from
	 * the third onCreate in the process on (3 > 2).
	 */
	private static final int TIMES_TO_OPEN_BEFORE_QUICKTIP	= 2;
	/**
	 * Pause in milliseconds after each failed geocode attempt, including the last one.
	 */
	private static final long GEOCODE_RETRIAL_DELAY			= 2000L;
	
	private static final int MISSING_CONNECTION_DIALOG_ID   = 299;
	
	/**
	 * Static, so the list outlives a single screen instance; the newest query sits at index 0, and
	 * loadRecentSearchEntries fills it from storage only while it is empty.
	 */
	private static List<String>		recentSearches 			= new ArrayList<String>();
	/**
	 * Dirty flag for recentSearches; writeRecentSearchEntries stores the list only when this is
	 * set.
	 */
	private static boolean			recentSearchesChanged 	= false;
	/**
	 * Query and results of the latest search, static and replaced on the UI thread by the search
	 * runnables; onCreateDialog reads both to build RESULT_DIALOG's title and items.
	 */
	private static String			lastSearchString		= null;
	private static IAddress[]		lastResults 			= null;	
	/**
	 * Counts onCreate calls in this process and is never reset here.
	 */
	private static int				timesOpened				= 0;
	/**
	 * Latest compass heading from onSensorChanged, shared statically through getBearing.
	 */
	private static float			bearing					=  0.0f;
	
	public static final int WAIT_DIALOG_ID = 257;
	
	/**
	 * Extra with the long id of the service whose events this screen shows; Bundle.getLong yields
	 * 0 when the key is absent.
	 */
	public static final String EXTRA_KEY_SERVICE_ID = "service";
	/**
	 * When this extra is present in the launching intent, onCreate calls closeAllActivities before
	 * registering this activity as open.
	 */
	public static final String EXTRA_KEY_CLEAN_ACTIVITY_STACK = "cleanActivities";
	
	private SensorManager sensorManager;
	
	private boolean compassActive = false;
	/**
	 * True from onCreate until the first onPause; while set, onResume zooms to show all overlay
	 * content, so that auto-zoom happens only on the first resume after creation.
	 */
	private boolean noInteractionYet;

	private IService service;
	
	private Activity mapScreen;
	protected IHeader header;
	protected IMapView mapView;
	private LinearLayout buttons;
	private FrameLayout routeButton;
	protected Button searchButton;
	
	/**
	 * Whether the search row is open; returned by onRetainNonConfigurationInstance so the next
	 * onCreate can keep it open across a configuration change.
	 */
	private boolean showSearch = false;
	
	private StreetViewAvailabilityCache streetViewCache = new StreetViewAvailabilityCache();
	
	/**
	 * Active content overlay, swapped by replaceOverlay and nulled by onDestroy; onResume,
	 * onKeyDown, onKeyUp, startSearch and onCreateDialog use it without a null check and so expect
	 * a successful onCreate.
	 */
	protected ABasicOverlay overlay = null;
	/**
	 * Intent history of overlays with the current one on top; each replaceOverlay pushes a copy,
	 * and Back pops two entries so the previous one can be re-created and pushed again.
	 */
	private Stack<Intent> previousOverlays = new Stack<Intent>();

	private IFooter footer;
	/**
	 * Kept so onPrepareOptionsMenu can switch its visibility each time the menu opens.
	 */
	private MenuItem navigateThere;
	
	/**
	 * Builds the screen in a fixed order. setContentView must precede every findViewById, and
	 * mapView must exist before its button layout params are read and before replaceOverlay hands
	 * it to the overlay factory. The overlay is created before hideSearch, which does nothing
	 * while overlay is null. The search row then stays open only if the previous instance retained
	 * Boolean true.
	 */
	public void onCreate(Activity activity, IMapViewFactory mapViewFactory, Bundle savedInstanceState) {
		this.mapScreen = activity;

		if(PluginOptions.getCallbackReceiver() != null)
			PluginOptions.getCallbackReceiver().handleActivityCreated(activity);
		
		if(activity.getIntent().hasExtra(EXTRA_KEY_CLEAN_ACTIVITY_STACK))
			ValtevoActivity.closeAllActivities();
		
		ValtevoActivity.registerAsOpenScreen(activity);
		ResourceTranslator.initExplicitly(activity);
		
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		// The platform rejects requestWindowFeature after setContentView, so this has to come
		// first.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.setContentView(ResourceTranslator.getLayoutId("aq_map"));
				
		// create the header
		this.header = PluginOptions.getHeaderFactory().createHeader(activity);
		// Header and footer factories may return null; the matching spacer frame then stays empty
		// and later header or footer calls are skipped.
		if(header != null) {
			FrameLayout headerSpacer = (FrameLayout) activity.findViewById(ResourceTranslator.getWidgetId("header_spacer"));
			headerSpacer.addView(header.getView());
		}
		
		this.footer = PluginOptions.getFooterFactory().createFooter(activity);
		if(footer != null) {
			FrameLayout footerSpacer = (FrameLayout) activity.findViewById(ResourceTranslator.getWidgetId("footer_spacer"));
			footerSpacer.addView(footer.getView());
		}
		
		// create the map view
		Log.d("valtevo autonavi", "create the mapview");
		mapView = mapViewFactory.createMapView(activity);
		FrameLayout contentSpacer = (FrameLayout) activity.findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		contentSpacer.addView(mapView.getView());
			
		// add the route and street view buttons
		buttons = (LinearLayout) activity.getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_map_buttons"), null);
		
		routeButton = (FrameLayout) buttons.findViewById(ResourceTranslator.getWidgetId("map_route_button"));
		routeButton.setBackgroundResource(android.R.drawable.btn_default_small);
		routeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				routeButtonClicked();
			}
		});
		((ImageView) routeButton.findViewById(ResourceTranslator.getWidgetId("map_route_icon"))).setImageResource(android.R.drawable.ic_menu_directions);
		
		streetViewButton = (FrameLayout) buttons.findViewById(ResourceTranslator.getWidgetId("map_street_view"));
		streetViewButton.setBackgroundResource(android.R.drawable.btn_default_small);
		streetViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				streetViewClicked();
			}
		});
		// Starts hidden; updateStreetViewButton fades it in or out through streetViewButtonHider
		// once availability is known.
		streetViewButton.setVisibility(View.GONE);
		streetViewButtonHider = new ViewFader(streetViewButton);
		streetViewIcon = (ImageView) buttons.findViewById(ResourceTranslator.getWidgetId("map_street_view_icon"));
		
		
		RelativeLayout.LayoutParams buttonParams = this.mapView.getMapButtonsLayout();
		if(buttonParams != null) {
			RelativeLayout contentPane = (RelativeLayout) activity.findViewById(ResourceTranslator.getWidgetId("content_pane"));
			contentPane.addView(buttons, buttonParams);
		}
		
		// connect the search listeners
		final AutoCompleteTextView searchBox = (AutoCompleteTextView) activity.findViewById(ResourceTranslator.getWidgetId("search_input"));
		searchButton = (Button) activity.findViewById(ResourceTranslator.getWidgetId("search_button"));
		
		// Any non-empty text enables the button here, while showSearch and onResume use a
		// two-character threshold, so the button state depends on which path last updated it.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable txt) { 
				searchButton.setEnabled(txt.length() > 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		});
		// Enter on key-up starts the search and consumes the key; Back on key-up closes the search
		// row but returns false so the activity still receives the key.
		searchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startSearch();
						return true;
					}
					else if(keyCode == KeyEvent.KEYCODE_BACK) {
							hideSearch();
					}
				}
				return false;
			}

		});
		searchBox.setHint(ResourceTranslator.getString(mapScreen, "enter_address"));
		// Losing focus always hides the soft keyboard, whichever view takes the focus.
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// hide keyboard
					InputMethodManager imm = (InputMethodManager) mapScreen.getSystemService(
						    Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		searchButton.setText(ResourceTranslator.getString(mapScreen, "search"));
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		
		// Filler shown behind the search row while it is open; any touch on it closes the search
		// and is consumed by returning true.
		View searchOverlayFiller = activity.findViewById(ResourceTranslator.getWidgetId("overlay_filler"));
		searchOverlayFiller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSearch();
				return true;
			}
		});
		// 
		// create the overlays
		// 
		if(overlay == null)
			replaceOverlay(mapScreen.getIntent());
		
		// need to restore search view visibility state
		Object lastConfiguration	= activity.getLastNonConfigurationInstance();
		// Anything other than a retained Boolean true, for example a first launch or a search
		// closed before the configuration change, hides the search row.
		if(lastConfiguration == null || !(lastConfiguration instanceof Boolean) || !((Boolean)lastConfiguration).booleanValue()) {
			hideSearch();
		}

		// init
		try {
			// A read failure is only logged; the screen then works with an empty history.
			loadRecentSearchEntries();
		} catch (IOException e) {
			// ignore
			Logger.log("[MapScreen] reading of recent searches failed: " + e.getMessage(), null);
		}
		
		// The service id picks the service whose events onResume subscribes to through
		// addEventListener.
		final Bundle screenExtras = activity.getIntent().getExtras();
		final long serviceId = screenExtras.getLong(EXTRA_KEY_SERVICE_ID);
		this.service = PushPluginController.instance().getServiceToId(serviceId);

		if(header != null)
			header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
		timesOpened++;
		noInteractionYet = true;
	}
	
	/**
	 * Swaps the current overlay for one built from the intent's extras. It first empties the
	 * footer and top button panes the old overlay may have filled, records a copy of the intent in
	 * the history and creates the new overlay. If the factory returns null the activity is
	 * finished instead. Otherwise the new overlay gets the current manual-positioning flag and the
	 * map view, the search filler is hidden and the route button follows the overlay. Only then is
	 * the old overlay cleaned up, so it is never released while still set on the map view.
	 */
	public void replaceOverlay(Intent overlayExtrasIntent) {		
		ABasicOverlay oldOverlay = overlay;
		final FrameLayout footerPane = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("map_content_footer"));
		footerPane.removeAllViews();
		final FrameLayout rightTopPane = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("top_right_button_spacer"));
		rightTopPane.removeAllViews();
		final FrameLayout leftTopPane = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("top_left_button_spacer"));
		leftTopPane.removeAllViews();
		
		// A copy is pushed, so later changes to the caller's intent do not alter the history
		// entry.
		this.previousOverlays.push(new Intent(overlayExtrasIntent));
		this.overlay = MapOverlayFactory.createOverlay(this, mapView,overlayExtrasIntent.getExtras());
		
		if(this.overlay == null) {
			// this is an error!
			Log.e("Valtevo", "[BasicMapScreen] No matching overlay created. Abort screen.");
			mapScreen.finish();
		} else {
		
			// update our new overlay to the latest status
			this.overlay.setManualPositioned(PushPluginController.instance().getCurrentStatus().isManuallyPositioning());
			this.mapView.setOverlay(overlay);
			
			// also hide search in case it is shown
			mapScreen.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(View.GONE);
			routeButton.setVisibility(this.overlay.showRouteButton() ? View.VISIBLE : View.GONE);
			if(oldOverlay != null)
				oldOverlay.cleanUp();
		}
	}

	/**
	 * Fills the static recentSearches from storage at most once per process, since a non-empty
	 * list returns at once. The stored format is a 4-byte big-endian count followed by that many
	 * strings read with Util.readShortLenString, mirroring writeRecentSearchEntries. A missing
	 * storage handler or null or empty data leaves the list empty. One to three bytes pass the
	 * length check but make readInt throw an EOFException, which onCreate logs.
	 */
	private void loadRecentSearchEntries() throws IOException {
		if(recentSearches.size() > 0)
			return; // already filled
		
		IStorageHandler storageHandler = PushPluginController.instance().getStorageHandler();
		
		if(storageHandler == null)
			return;
		
		byte[] data = storageHandler.read(RECENT_ADDRESS_SEARCHES_KEY, (byte) 2);

		if(data != null && data.length >= 1) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

			int count = in.readInt();

			for(int i = 0; i < count; i++) {
				String currentSearch = Util.readShortLenString(in);
				recentSearches.add(currentSearch);
			}
			
			// Marks the freshly loaded list dirty, so the next onPause writes it back even if no
			// new search was added.
			recentSearchesChanged = true;
			in.close();
		}
	}

	/**
	 * Persists recentSearches in the format loadRecentSearchEntries reads, only when the dirty
	 * flag is set and a storage handler exists. The flag is cleared only after store returns, so
	 * an IOException leaves it set and the next onPause tries again.
	 */
	private void writeRecentSearchEntries() throws IOException {
		if(!recentSearchesChanged)
			return;
		
		IStorageHandler storageHandler = PushPluginController.instance().getStorageHandler();
		
		if(storageHandler == null)
			return;
		
		// write recent searches to storage
		{
			ByteArrayOutputStream byteStream	= new ByteArrayOutputStream();
			DataOutputStream outStream				= new DataOutputStream(byteStream);
			
			outStream.writeInt(recentSearches.size());
			
			for(int i = 0, l = recentSearches.size(); i < l; i++) {
				Util.writeShortLenString(outStream, recentSearches.get(i));
			}
			
			outStream.flush();
			storageHandler.store(RECENT_ADDRESS_SEARCHES_KEY, byteStream.toByteArray(), (byte) 2);
			outStream.close();
			recentSearchesChanged = false;
		}
	}
	
	private ImageView streetViewIcon;
	protected FrameLayout streetViewButton;
	
	/**
	 * Opens the search row. The filler is shown only for overlays that do not keep the bar
	 * permanently, because hideSearch never closes it for those. The search button is re-enabled
	 * from the current text, focus moves to the box, and the history is attached as autocomplete
	 * suggestions when it is not empty.
	 */
	protected void showSearch(boolean showKeyboard) {
		showSearch = true;
		mapScreen.findViewById(ResourceTranslator.getWidgetId("search_overlay_input_row")).setVisibility(View.VISIBLE);
		if(!overlay.alwaysShowSearchBar())
			mapScreen.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(View.VISIBLE);
		AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input"));
		mapScreen.findViewById(ResourceTranslator.getWidgetId("search_button")).setEnabled(inputBox.getText().length() >= 2);
		inputBox.requestFocus();
		
		if(showKeyboard) {
			InputMethodManager mgr = (InputMethodManager) mapScreen.getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
		}
		if(recentSearches.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mapScreen, ResourceTranslator.getLayoutId("aq_recent_searches"), recentSearches);
			inputBox.setAdapter(adapter);
		}
	}
	
	/**
	 * Stores the coordinate as the button tag for streetViewClicked, aborts the waiter of the
	 * previous request so its late answer cannot overwrite the button, and queries the cache with
	 * a fresh waiter. The value returned right away updates the button at once; the waiter may
	 * later post another availability for the same coordinate.
	 */
	public void updateStreetViewButton(Coord nuCoord) {
		if(mapView == null || !mapView.showStreetViewButton())
			return;	
		
		streetViewButton.setTag(nuCoord);
		if(streetViewWaiter != null)
			streetViewWaiter.abort();
		streetViewWaiter = new StreetViewWaiter();
		updateStreetViewButton(streetViewCache.checkAvailability(nuCoord, streetViewWaiter));
	}
	
	protected ViewFader streetViewButtonHider;
	
	/**
	 * UNKNOWN only swaps the icon and leaves visibility as it was; AVAILABLE fades the button in,
	 * and every other value fades it out. The button is enabled only for AVAILABLE.
	 */
	protected void updateStreetViewButton(byte availability) {
		if(availability == StreetViewAvailabilityCache.AVAILABILITY_UNKNOWN) {
			streetViewIcon.setImageDrawable(ResourceTranslator.getDrawable(mapScreen, "aq_street_view_unknown"));
		} else if(availability == StreetViewAvailabilityCache.AVAILABLE) {
			streetViewButtonHider.show();
			streetViewIcon.setImageDrawable(ResourceTranslator.getDrawable(mapScreen, "aq_street_view"));
		} else /* availability == not available */ {
			streetViewButtonHider.hide();
			streetViewIcon.setImageDrawable(ResourceTranslator.getDrawable(mapScreen, "aq_street_view_na"));
		}
		
		streetViewButton.setEnabled(availability == StreetViewAvailabilityCache.AVAILABLE);
	}
	
	/**
	 * Does nothing while there is no overlay or the overlay keeps the bar permanently, and
	 * showSearch then keeps its value.
	 */
	protected void hideSearch() {
		if(overlay != null && !overlay.alwaysShowSearchBar()) {
			showSearch = false;
			final View v = mapScreen.findViewById(ResourceTranslator.getWidgetId("search_overlay_input_row"));
			v.setVisibility(View.GONE);
			mapScreen.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(View.GONE);
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) mapScreen.getSystemService(
				    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Read back in the next onCreate through getLastNonConfigurationInstance.
	 */
	public Object onRetainNonConfigurationInstance() {
		return new Boolean(showSearch);
	}
	
	/**
	 * Records the query, puts it at the front of the history and starts a lookup. A query already
	 * in the list keeps its old position and does not mark the list dirty. Empty text is not
	 * rejected here, so pressing Enter on an empty box stores and searches the empty string. The
	 * wait dialog is shown before the lookup starts. The overlay searches by itself when it has a
	 * finder; otherwise an AutonaviSearchResultFinder runs on a new thread, reporting to the
	 * overlay's result handler when one exists.
	 */
	public void startSearch() {
		final AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input"));
		lastSearchString = inputBox.getText().toString();
		
		InputMethodManager imm = (InputMethodManager) mapScreen.getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
		
		if(!recentSearches.contains(lastSearchString)) {
			recentSearches.add(0, lastSearchString);
			// limit recent searches to 50
			for(int i = recentSearches.size() - 1; i > 50; i--)
				recentSearches.remove(i);
			recentSearchesChanged = true;
		}
		if(recentSearches.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mapScreen, ResourceTranslator.getLayoutId("aq_recent_searches"), recentSearches);
			inputBox.setAdapter(adapter);
		}
		tryShowDialog(WAIT_DIALOG_ID);
		
		if(overlay.hasSearchResultFinder())
			overlay.doSearch(lastSearchString);
		else {
			final AutonaviSearchResultFinder searchResultFinder;
			if(overlay.getSearchResultHandler() != null)
				searchResultFinder = new AutonaviSearchResultFinder(lastSearchString, overlay.getSearchResultHandler());
			else
				searchResultFinder = new AutonaviSearchResultFinder(lastSearchString);
			new Thread(searchResultFinder).start();
			
		}
	}
	
	
	/**
	 * Runs a blocking lookup for up to maxResultCount matches and wraps each Address in an
	 * AndroidAddress with a Coord built from its latitude, longitude and 0.0f. It returns null
	 * only for a null geocoder, and an empty match list gives an empty array. IOExceptions
	 * propagate so the caller can retry.
	 */
	private IAddress[] AutonaviloadCoordCandidatesToFreeQuery(Geocoder geocoder, String query, int maxResultCount) throws IOException {
		if(geocoder == null)
			return null;
		final List<Address> results		= geocoder.getFromLocationName(query, maxResultCount);
		final AndroidAddress[] ret								= new AndroidAddress[results.size()];
		int i												= 0;
		for(Iterator<Address> it = results.iterator(); i < ret.length && it.hasNext(); i++) {
			final Address currentAdd = it.next();
			ret[i] = new AndroidAddress(currentAdd, new Coord(currentAdd.getLatitude(), currentAdd.getLongitude(), 0.0f));
		}

		return ret;
	}
	
	/**
	 * Logs and swallows any exception from showDialog, so a dialog that cannot be shown never
	 * aborts the search callbacks that call this.
	 */
	protected void tryShowDialog(int dialogId) {
		try {
			mapScreen.showDialog(dialogId);
		} catch(Exception e) {
			Log.e("Valtevo", "[MapScreen] Caught Exception when showing dialog "+dialogId+": "+e);
		}
	}
	
	/**
	 * dismissDialog throws for an id that was never shown; the exception is only logged, so
	 * callers may dismiss WAIT_DIALOG_ID without tracking whether it is up.
	 */
	public void tryDismissDialog(int dialogId) {
		try {
			mapScreen.dismissDialog(dialogId);
		} catch(Exception e) {
			Log.e("Valtevo", "[MapScreen] Caught illegal state exception for dialog " + dialogId+". Aborted.");
		}
		
	}
	 
	/**
	 * Background search through the controller's IGeoCoder: up to MAX_SEARCH_GEOCODE_TRIALS
	 * attempts GEOCODE_RETRIAL_DELAY apart, then the outcome is posted to the UI thread.
	 */
	private class SearchResultFinder implements Runnable {

		private final String searchString;
		private ISearchResultHandler resultHandler;
		
		public SearchResultFinder(String searchString) {
			this.searchString = searchString;
		}
		
		public SearchResultFinder(String searchString, ISearchResultHandler resultHandler) {
			this(searchString);
			this.resultHandler = resultHandler;
		}
		
		@Override
		public void run() {
			final IGeoCoder geocoder = PushPluginController.instance().getGeoCoder();
			IAddress[] results = null;
			boolean searchOK = false;

			int i = 0;
			// A null geocoder skips the loop and leaves searchOK false, so the connection dialog
			// appears. Any exception counts as a failed attempt, and the first return, even with
			// null results, ends the loop.
			while (geocoder != null && i < MAX_SEARCH_GEOCODE_TRIALS) {
				try {
					results = geocoder.loadCoordCandidatesToFreeQuery(searchString);
					searchOK = true;
					break;				
				} catch (Exception e) {
					try {
						Thread.sleep(GEOCODE_RETRIAL_DELAY);
					} catch (InterruptedException e1) {
						// ignored
					}
				}
				
				i++;
			}
			
			final IAddress[] fResults = results;
			
			// Copied to a local because onDestroy may null mapScreen while this thread runs.
			final Activity currentScreen = mapScreen;
			if(currentScreen == null)
				return;
			

			// This first runnable always dismisses the wait dialog and reports either a connection
			// failure or an empty result.
			if (!searchOK) {
				// search fail
				currentScreen.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						lastResults = fResults;
						tryDismissDialog(WAIT_DIALOG_ID);
						tryShowDialog(MISSING_CONNECTION_DIALOG_ID);
					}
				});
			}
			else {
				currentScreen.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						lastResults	= fResults;
						if(lastResults == null || lastResults.length == 0)
							tryShowDialog(NO_RESULTS_DIALOG_ID);
						tryDismissDialog(WAIT_DIALOG_ID);
					}
				});
			}
			
			// A handler receives the raw results and success flag directly on this background
			// thread. Without one, a second runnable decides: several results open RESULT_DIALOG,
			// exactly one goes straight to the overlay and closes the search, and zero was already
			// reported above.
			if(resultHandler != null) {
				resultHandler.handleResults(fResults, searchOK);
			} else {
				if(searchOK) {
					currentScreen.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lastResults	= fResults;
							if(lastResults != null && lastResults.length > 1) {
								// show result dialog -> set of possible results -> select one
								try {
									// removeDialog discards the cached dialog so onCreateDialog
									// rebuilds the item list from the new lastResults; showDialog
									// alone would reuse the list from the previous search.
									if(mapScreen != null)
										mapScreen.removeDialog(RESULT_DIALOG);
								} catch(Exception e) {
									// ignore. result dialog has not been shown before
								}
								tryShowDialog(RESULT_DIALOG);
							}
							else if(lastResults != null && lastResults.length == 1) {
								if(overlay != null)
									overlay.handleSearchResult(lastResults[0]);
								hideSearch();
							}
						}
					});
				}
			}
		}		
	}
	/**
	 * Background search with a mapabc Geocoder created from the activity and
	 * PluginOptions.MAP_API_KEY, asking for up to 20 matches per attempt. Retries and delivery
	 * follow SearchResultFinder, except that a null array from the lookup leaves searchOK false.
	 */
	private class AutonaviSearchResultFinder implements Runnable {
		private final String searchString;
		private ISearchResultHandler resultHandler;
		
		public AutonaviSearchResultFinder(String searchString) {
			this.searchString = searchString;
		}
		
		public AutonaviSearchResultFinder(String searchString, ISearchResultHandler resultHandler) {
			this(searchString);
			this.resultHandler = resultHandler;
		}
		
		@Override
		public void run() {
			// Captured once, because onDestroy may null mapScreen while the lookup runs; if the
			// screen is already gone nothing is posted.
			final Activity currentScreen = mapScreen;
			if(currentScreen == null)
				return;
			
			// A new geocoder for every search, so the geocoder != null test below always passes.
			final Geocoder geocoder = new Geocoder(currentScreen, PluginOptions.MAP_API_KEY);
			IAddress[] results = null;
			boolean searchOK = false;

			int i = 0;
			while(geocoder != null && i < MAX_SEARCH_GEOCODE_TRIALS) {
				try {
					// Any return ends the loop and only exceptions retry; for example, two
					// IOExceptions followed by a success take about 4 s of sleeping before results
					// arrive.
					results = AutonaviloadCoordCandidatesToFreeQuery(geocoder, searchString, 20);
					if(results != null)
						searchOK = true;
					break;
				}
				catch(Exception e) {
					try {
						Thread.sleep(GEOCODE_RETRIAL_DELAY);
					}
					catch(InterruptedException ex) {
						// ignored
					}
				}
				i++;
			}
			
			final IAddress[] fResults = results;
			
			// Reached after four exceptions: the posted runnable stores the null results, closes
			// the spinner and shows the connection-error dialog.
			if(!searchOK) {
				currentScreen.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						lastResults = fResults;
						tryDismissDialog(WAIT_DIALOG_ID);
						tryShowDialog(MISSING_CONNECTION_DIALOG_ID);
					}
				});
			}
			else {
				// For an empty result the no-results alert is shown before the spinner is
				// dismissed, so the message takes the spinner's place.
				currentScreen.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						lastResults = fResults;
						if(lastResults == null || lastResults.length == 0) {
							tryShowDialog(NO_RESULTS_DIALOG_ID);
						}
						tryDismissDialog(WAIT_DIALOG_ID);
					}
					
				});
			}
			
			// Runs after the runnables above were posted, so the UI thread handles the wait dialog
			// before the selection runnable below; a handler, however, is called from this
			// background thread.
			if(resultHandler != null) {
				resultHandler.handleResults(fResults, searchOK);
			} else {
				if(searchOK) {
					currentScreen.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lastResults	= fResults;
							// Example: three matches open RESULT_DIALOG with three lines, while a
							// single match goes to overlay.handleSearchResult without any dialog.
							if(lastResults != null && lastResults.length > 1) {
								// show result dialog -> set of possible results -> select one
								try {
									if(mapScreen != null)
										mapScreen.removeDialog(RESULT_DIALOG);
								} catch(Exception e) {
									// ignore. result dialog has not been shown before
								}
								tryShowDialog(RESULT_DIALOG);
							}
							else if(lastResults != null && lastResults.length == 1) {
								if(overlay != null)
									overlay.handleSearchResult(lastResults[0]);
								hideSearch();
							}
						}
					});
				}
			}
		}
	}
	
    /**
     * Builds the menu once: the go-to item only when the overlay allows it, then navigate-there
     * and my-location, then whatever the overlay adds. navigateThere is stored so its visibility
     * can change before each display.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	if(overlay != null) { 
    		if(overlay.showGotoMenu()) {
	    		MenuItem gotoMenu = menu.add(ResourceTranslator.getString(mapScreen, "go_to"));
	    		gotoMenu.setIcon(android.R.drawable.ic_menu_search);
	    	
		    	gotoMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showSearch(true);
						return true;
					}
				});
    		}
    	}
    	
    	navigateThere = menu.add(ResourceTranslator.getString(mapScreen, "navigate_there"));
    	navigateThere.setIcon(android.R.drawable.ic_menu_directions);
    	navigateThere.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				navigateToCurrentTarget();
				return true;
			}
		});
    	
    	MenuItem myLocation = menu.add(ResourceTranslator.getString(mapScreen, "my_location"));
    	myLocation.setIcon(android.R.drawable.ic_menu_mylocation);
    	myLocation.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				zoomOnMe();
				return true;
			}
		});
    
    	if(overlay != null)
    		overlay.enrichMenu(mapScreen, menu);
    
        return true;
    }
    
    /**
     * Depends on onCreateOptionsMenu having run, since navigateThere is set there; the item is
     * visible only while an overlay exists and permits it.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	navigateThere.setVisible(overlay != null && overlay.showNavigateToMenuItem());
    	return true;
    }
    
    protected void routeButtonClicked() { 
    	routeToCurrentTarget();
    } 
    
    /**
     * Starts with a waiter so the field is never null; each coordinate update aborts the previous
     * waiter and installs a new one.
     */
    private StreetViewWaiter streetViewWaiter = new StreetViewWaiter();
    
    /**
     * Uses the coordinate last passed to updateStreetViewButton and falls back to the latest known
     * position; with neither, nothing happens. Locale.US makes %f use a dot, so lat 1.5 and lon
     * 2.25 give "1.500000,2.250000" rather than "1,500000,2,250000" under a comma locale, which
     * would break the pair.
     */
    protected void streetViewClicked() {
    	Coord pos = (Coord) streetViewButton.getTag();
    	if(pos == null)
    		pos = PushPluginController.instance().getLatestPosition();
    	if(pos != null) {
    		String posString = String.format(Locale.US, "%f,%f", pos.getLat(), pos.getLon());
    		Uri uri = Uri.parse("google.streetview:cbll=" + posString);
    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		mapScreen.startActivity(intent);
    	}
    }
    
    /**
     * Menu path: hands the overlay's target and name to the map view's navigateTo, while the route
     * button uses routeTo below.
     */
    protected void navigateToCurrentTarget() {
    	mapView.navigateTo(this, overlay.getNavigationTarget(), overlay.getNavigationTargetName());
    }
    
	protected void routeToCurrentTarget() {
		mapView.routeTo(this, overlay.getNavigationTarget(), overlay.getNavigationTargetName());
	}
   
    /**
     * Creates the dialogs of the map screen, including the quick tips.
     */
	public Dialog onCreateDialog(int id) {
		Dialog 		ret			= overlay.onCreateDialog(id);
		AlertDialog.Builder b;
		
		if(ret != null)
			return ret;
		else if(id == QUICK_TIP_FIRST_RETURN_ID) {
			ret = new QuickTipDialog(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_RETURN_TO_REAL_POSITION);
		} else if(id == QUICK_TIP_FIRST_MAP) {
			ret = new QuickTipDialog(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_MAP);
		} else if(id == QUICK_TIP_FIRST_FAKE_SET_ID) {
			ret = new QuickTipDialog(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_FAKE_POSITION_SET);
			// Dismissing this tip replays a Back key-down on the activity, which re-enters
			// onKeyDown and continues through its other branches unless the tip condition still
			// holds.
			ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					final KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
					final Activity mapScreenLocal = mapScreen;
					if(mapScreenLocal != null)
						mapScreenLocal.dispatchKeyEvent(backEvent);
				}
			});
		} else if(id == WAIT_DIALOG_ID) {
			// Closed by the search runnables through tryDismissDialog(WAIT_DIALOG_ID) once a
			// result or failure arrives.
			final ProgressDialog waitDialog = new ProgressDialog(mapScreen);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(ResourceTranslator.getString(mapScreen, "searching"));
			ret = waitDialog;
		} else if(id == MISSING_CONNECTION_DIALOG_ID) {
			b = new AlertDialog.Builder(mapScreen);
			b.setTitle(ResourceTranslator.getString(mapScreen, "error"));
			b.setMessage(ResourceTranslator.getString(mapScreen, "error_search_no_connection"));
			b.setPositiveButton(mapScreen.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			ret = b.create();
		} else if(id == RESULT_DIALOG) {
			// Built from the static lastSearchString and lastResults, which must be set before
			// this id is shown; the search runnables remove the cached dialog first, so this runs
			// once per search.
			b = new AlertDialog.Builder(mapScreen);
			b.setTitle(ResourceTranslator.getString(mapScreen, "results_for") + " "+lastSearchString+":");
			String[] lines = new String[lastResults.length];
			for(int i = 0, l = lines.length; i < l; i++) {
				IAddress currentResult	= lastResults[i];
				// Label per result: displayAddress when present, otherwise the address line plus
				// ", " and the country code, each part skipped when null; for example line "Main
				// St 1" with code "DE" gives "Main St 1, DE", and only a code gives "DE".
				String currentString	= "";
				if(currentResult.displayAddress() != null) {
					currentString = currentResult.displayAddress();
				} else {
					if(currentResult.getAddressLine() != null)
						currentString += currentResult.getAddressLine() + ", ";
					if(currentResult.getCountryCode() != null)
						currentString += currentResult.getCountryCode();
				}
				lines[i] = currentString;
			}
			b.setItems(
				lines,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(overlay != null)
					 		overlay.handleSearchResult(lastResults[Utilities.clamp(which, 0, lastResults.length - 1)]);
						dialog.dismiss();
						hideSearch();
					}
				});
			ret = b.create();
		} else if(id == NO_RESULTS_DIALOG_ID) {
			b = new AlertDialog.Builder(mapScreen);
			b.setMessage(ResourceTranslator.getString(mapScreen, "error_no_search_results"));
			b.setPositiveButton(mapScreen.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			ret = b.create();
		} else {
			ret = overlay.onCreateDialog(id);
			
			if(ret != null)
				return ret;
			
			b = new AlertDialog.Builder(mapScreen);
			b.setMessage("Uncritical error! Please try again.");
			ret = b.create();
		}
		
		return ret;
	}
	
	/*
     * ACTIVITY EVENTS
     */

    public void onResume(Activity activity) {
    	// Re-registers the listeners removed in onPause and re-enables the search button from the
    	// current text. It reopens the bar for overlays that always show it, may show the
    	// first-map quick tip, starts the compass and resumes the overlay. The final
    	// receiveStatusUpdate pulls the current status so changes missed while paused are applied.
    	PluginControl.applyLayout(mapScreen);

		ValtevoControlActivity.onResumeCalled();
		
		if(header != null) {			
			header.onResume();
		}

		if(footer != null) {
			footer.onResume();
		}

		if(PluginOptions.getCallbackReceiver() != null)
			PluginOptions.getCallbackReceiver().handleActivityResumed(mapScreen);
				
		final Button searchButton 						= (Button) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_button"));
		final AutoCompleteTextView inputBox 	= (AutoCompleteTextView) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input"));
		
		searchButton.setEnabled(inputBox.getText().length() >= 2);
		
		PushPluginController.instance().addPluginStatusListener(this);
		
		PushPluginController.instance().setPositionUpdateListener(this);
		
		if(this.overlay.alwaysShowSearchBar()) {
			showSearch(false);
			mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input")).requestFocus();
		}
		
		// All three must hold: more than two opens in this process, the overlay allowing the map tip,
		// and QuickTipDialog agreeing for this activity.
		if(timesOpened > TIMES_TO_OPEN_BEFORE_QUICKTIP && this.overlay.shouldShowQuicktip(QuickTipDialog.QUICK_TIP_FIRST_MAP) && QuickTipDialog.shouldShowQuicktip(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_MAP))
			mapScreen.showDialog(QUICK_TIP_FIRST_MAP);

		PushPluginController.instance().addEventListener(this, service);
		// Queries availability for the latest position with a no-op waiter; the answer is not used
		// here.
		streetViewCache.checkAvailability(PushPluginController.instance().getLatestPosition(), new IStreetViewCheckWaiter() {
			
			@Override
			public void checkComplete(byte availability) {
				// nothing to do
			}
		});

		// The first orientation sensor found is used; without one compassActive stays false and no
		// bearing updates arrive.
		final List<Sensor> sensorList	= sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

		if(sensorList.size() > 0) {
			compassActive = true;
			sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		overlay.onResume();
		
		// if this is the first time you see the map, then zoom to see everything
		if(noInteractionYet)
			zoomToShowEverything();
		
		receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());
    }
	
	/**
	 * Frames the latest position together with the real position, falling back to the
	 * application's current location when no real position exists. With both, nw takes the smaller
	 * latitude and larger longitude and se the opposite; positions (10, 20) and (12, 18) give nw
	 * (10, 20) and se (12, 18). With only one, both corners equal it; with neither, both stay
	 * freshly constructed Coords.
	 */
	public void zoomOnMe() {
		Coord nw = new Coord();
		Coord se = new Coord();
		
		boolean		centerSet		= false;
		final Coord	centerPosition	= PushPluginController.instance().getLatestPosition();
		
		if(centerPosition != null) {
			nw.set(centerPosition);
			se.set(centerPosition);
			centerSet = true;
		}
		
		Coord	gpsPostion	= PushPluginController.instance().getLatestRealPosition();
		
		if(gpsPostion == null && ValtevoApplication.getCurrentLocation() != null)
			gpsPostion = new Coord(ValtevoApplication.getCurrentLocation().getLatitude(), ValtevoApplication.getCurrentLocation().getLongitude());
		
		if(centerSet && gpsPostion != null) {
			nw.setLat(Math.min(centerPosition.getLat(), gpsPostion.getLat()));
			nw.setLon(Math.max(centerPosition.getLon(), gpsPostion.getLon()));
			
			se.setLat(Math.max(centerPosition.getLat(), gpsPostion.getLat()));
			se.setLon(Math.min(centerPosition.getLon(), gpsPostion.getLon()));
		} else if(gpsPostion != null) {
			nw.set(gpsPostion);
			se.set(gpsPostion);
		}
		
		mapView.animateTo(nw, se);
	}
	
	/**
	 * Asks the overlay for the bounding corners of its content and animates to them, then
	 * refreshes the overlay's user position. Equal corners would give a zero-size box, so the
	 * lower-right longitude is moved by -0.01; both corners at lon 20.0 become 20.0 and 19.99.
	 */
	public void zoomToShowEverything() {
		final Coord upperLeftCoord		= new Coord();
		final Coord lowerRightCoord		= new Coord();

		this.overlay.getContentBoundingCoordinates(upperLeftCoord, lowerRightCoord);
		
		if(upperLeftCoord.equals(lowerRightCoord))
			lowerRightCoord.setLon(lowerRightCoord.getLon() - 0.01);
		
		mapView.animateTo(upperLeftCoord, lowerRightCoord);
		this.overlay.updateUserPosition();
	}

    /**
     * Undoes onResume's registrations and persists the search history, only logging failures. It
     * pauses the overlay, closes the search row and clears noInteractionYet so later resumes skip
     * the auto-zoom.
     */
    public void onPause(Activity activity) {
    	sensorManager.unregisterListener(this);
    	compassActive = false;
		if(PluginOptions.getCallbackReceiver() != null)
			PluginOptions.getCallbackReceiver().handleActivityPaused(activity);
		
		if(header != null) {
			header.onPause();
		}

		if(footer != null) {
			footer.onPause();
		}

		// remove event listener
		PushPluginController.instance().removeEventListener(this);
		
		// remove plugin status listener in any case
		PushPluginController.instance().removePluginStatusListener(this);
		
		PushPluginController.instance().setPositionUpdateListener(null);
		
		ValtevoControlActivity.onPauseCalled();

		// persist the recent searches
		try {
			writeRecentSearchEntries();
		} catch (IOException e) {
			// ignore
			Logger.log("[MapScreen] Writing of recent searches failed: " + e.getMessage(), null);
		}
    	
		if(overlay != null)
			overlay.onPause();
		
		hideSearch();
		noInteractionYet = false;
    }

    /**
     * Releases header, footer, overlay, map view and the street-view cache, then nulls mapScreen
     * last. Search runnables and event handlers copy these fields and test them for null because
     * of this.
     */
    public void onDestroy(Activity activity) {
    	ValtevoActivity.registerAsClosedScreen(activity);
		if(header != null) {
			header.cleanUp();
		}

		if(footer != null) {
			footer.cleanUp();
		}

		if(overlay != null) {
			overlay.cleanUp();
		}

		overlay = null;
		
		if(mapView != null)
			mapView.cleanUp();

		mapView = null;
		
		streetViewCache.stop();
		
		if(PluginOptions.getCallbackReceiver() != null)
			PluginOptions.getCallbackReceiver().handleActivityDestroyed(activity);

		mapScreen = null;
    }

	/**
	 * Event callbacks only schedule an overlay invalidation on the UI thread; the removal, new and
	 * bulk variants also request a map redraw.
	 */
	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
		invalidateOverlayContent();
	}

	@Override
	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		invalidateOverlayContent();
		IMapView mapViewLocal = mapView;
		if(mapViewLocal != null)
			mapViewLocal.postInvalidate();
	}

	@Override
	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		invalidateOverlayContent();
		IMapView mapViewLocal = mapView;
		if(mapViewLocal != null)
			mapViewLocal.postInvalidate();			
	}
	
	/**
	 * Precedence: the overlay first, then Back with more than one history entry restores the
	 * previous overlay. Next comes Back during manual positioning, which shows the fake-set tip
	 * when QuickTipDialog allows it, and last the plugin callback receiver. The history step
	 * discards the current entry and re-creates the one below, which replaceOverlay pushes again,
	 * so [A, B] becomes [A]. Returning false leaves the key to the activity's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (overlay.onKeyDown(keyCode, event)) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && previousOverlays.size() > 1) {
			previousOverlays.pop();
			replaceOverlay(previousOverlays.pop());
			return true;
		} else {
			final IPluginStatus status = PushPluginController.instance().getCurrentStatus();
			if (keyCode == KeyEvent.KEYCODE_BACK && status.isManuallyPositioning()
					&& QuickTipDialog.shouldShowQuicktip(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_FAKE_POSITION_SET)) {				
				mapScreen.showDialog(QUICK_TIP_FIRST_FAKE_SET_ID);
				return true;
			} else {
				final IPluginActivityCallbackReceiver receiver = PluginOptions.getCallbackReceiver();
				if(receiver != null && receiver.handlePostOnKeyDown(mapScreen, keyCode, event))
					return true;
				else
					return false;
			}
		}		
	}
	
	/**
	 * When the overlay does not consume the key and ENABLE_POSITION_SIMULATOR is set, volume up
	 * starts and volume down stops PositionSimulator; the key is still reported as unhandled.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (overlay.onKeyUp(keyCode, event)) {
			return true;
		}
		else if(PluginOptions.ENABLE_POSITION_SIMULATOR) {
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				PositionSimulator.start();
			}
			else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				PositionSimulator.stop();
			}
		}
		
		return false;
	}

	@Override
	public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		invalidateOverlayContent();
		IMapView mapViewLocal = mapView;
		if(mapViewLocal != null)
			mapViewLocal.postInvalidate();			
	}

	/**
	 * Pushes the manual-positioning flag into the overlay, then schedules a content refresh and a
	 * redraw; it is also called once at the end of onResume.
	 */
	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		final ABasicOverlay overlayLocal = overlay;
		if(overlayLocal != null)
			overlayLocal.setManualPositioned(newStatus.isManuallyPositioning());
		invalidateOverlayContent();
		IMapView mapViewLocal = mapView;
		if(mapViewLocal != null)
			mapViewLocal.postInvalidate();
	}
	
	/**
	 * Posts invalidateContentSynch to the UI thread and re-reads overlay there, so a destroy
	 * between posting and running makes the runnable do nothing.
	 */
	private void invalidateOverlayContent() {
		final Activity screen = mapScreen;
		if(screen != null) {
			screen.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(overlay != null)
						overlay.invalidateContentSynch();
				}
			});
		}
	}

	/**
	 * Only refreshes the overlay's user position and requests a repaint; the map viewport is not
	 * moved.
	 */
	@Override
	public void handlePositionUpdate(Coord nuPosition) {
		final ABasicOverlay overlayLocal = overlay;
		if(overlayLocal != null) {
			overlayLocal.updateUserPosition();
			overlayLocal.requestRepaint();
		}
	}
	
	/**
	 * Adds to the same pane that replaceOverlay empties, so a footer set here lasts until the next
	 * overlay swap.
	 */
	public void setContentFooter(View legend) {
		final FrameLayout footerPane = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("map_content_footer"));
		footerPane.addView(legend);
	}

	public IMapView getMapView() {
		return mapView;
	}
	
	public ABasicOverlay getOverlay() {
		return overlay;
	}

	public String getLastSearchString() {
		return lastSearchString;
	}
	
	public Activity getMapScreen() {
		return mapScreen;
	}
	
	public IHeader getHeader() {
		return header;
	}
	
	public Button getSearchButton() {
		return searchButton;
	}
	
	/**
	 * Adds to the button row; if the map view supplied no layout params the row is not attached
	 * and the new button stays off screen.
	 */
	public void addButton(View mapButtonView) {
		buttons.addView(mapButtonView);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(overlay != null)
			overlay.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignored
	}

	/**
	 * values[0] of the orientation sensor is the azimuth in degrees; it is stored statically and
	 * passed to the overlay along with the compass flag.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		bearing = event.values[0];
		ABasicOverlay _overlay = overlay;
		if(_overlay != null)
			_overlay.bearingChanged(compassActive, bearing);
	}

	public boolean isCompassActive() {
		return compassActive;
	}

	public static float getBearing() {
		return bearing;
	}
	
	/**
	 * One waiter per coordinate request; abort marks it stale so a late answer for an old
	 * coordinate is dropped, and a live answer is posted to the UI thread where the button is
	 * changed.
	 */
	private class StreetViewWaiter implements IStreetViewCheckWaiter {
		private boolean aborted = false;
		
		@Override
		public void checkComplete(byte availability) {
			if(aborted)
				return;
			mapScreen.runOnUiThread(new StreetViewButtonUpdator(availability));
		}
		
		public void abort() {
			aborted = true;
		}
		
	}
	
	/**
	 * Carries one availability value onto the UI thread and applies it through
	 * updateStreetViewButton(byte).
	 */
	private class StreetViewButtonUpdator implements Runnable {
		private final byte availability;
		public StreetViewButtonUpdator(byte streetViewAvailablityByte) {
			this.availability = streetViewAvailablityByte;
		}
		@Override
		public void run() {
			updateStreetViewButton(availability);
		}
		
	}
	
}
