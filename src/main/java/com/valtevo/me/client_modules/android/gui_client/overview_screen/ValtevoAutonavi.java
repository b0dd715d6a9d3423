/*
 * Runs the main overview screen: a FlipView holding the channel button pages (managed by a
 * ButtonPageManager) plus optional social and favorites pages, with a title bar, promo area and
 * two footer rows that swap with the centered page. doOnCreate builds the widgets once. Each
 * onResume rebuilds the pages for either the root services or the children of one bundle parent,
 * and registers this activity as service, event, status and page-focus listener. onPause stores
 * the centered page and button order and removes exactly those registrations. Opening a bundle
 * button starts a new instance of this activity with the parent's ID as an intent extra. While the
 * EULA dialog is up, the first-start and update dialogs are queued and shown once it is accepted.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.IOrientationProcessor;
import com.valtevo.me.client_modules.android.gui_client.IShutDownNotifier;
import com.valtevo.me.client_modules.android.gui_client.InfoScreen;
import com.valtevo.me.client_modules.android.gui_client.Notificator;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.ButtonPageManager;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.MovableButton;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.ServiceButton;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.favorites_page.FavoritesPage;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page.FriendsPage;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page.SocialPage;
import com.valtevo.me.client_modules.android.gui_client.settings.GPSControl;
import com.valtevo.me.client_modules.android.gui_client.settings.SettingsScreen;
import com.valtevo.me.client_modules.android.gui_client.shop.ShopMain;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListScreen;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetControlService;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.tools.RatingDialogController;
import com.valtevo.me.client_modules.android.tools.UpdateDialogController;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.shared.PluginStatus;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;

import java.util.ArrayList;

/**
 * This represents our main screen and is displayed on app startup. It provides a MainDeck that contains one button for each service
 * (bundled subservices are collated).
 */
public class ValtevoAutonavi extends ValtevoActivity implements IServiceListener, IEventListener, IPluginStatusListener,
                                                            IShutDownNotifier, ButtonPageManager.IPageManagerListener, FlipView.IPageFocusListener {

	/**
	 * Dialog IDs share one if-chain in createDialog, so this value must stay different from 12 and
	 * 688 to 691; closeClientAndService shows it as a non-cancelable spinner.
	 */
	private static final int SHUTDOWN_DIALOG = 654; 
	
	/** Store shared preference key with this. */
	private final static String LEFTDECK_STORAGE_KEY = "overviewscreen.leftdeck";	
	
	/**
	 * Requested from receiveStatusUpdate when the plugin reports busy state 1; createDialog
	 * returns no dialog for it while the busy string is "init_pre_content".
	 */
	private final static int FIRST_START_DIALOG = 12;
	
	/** Dialogs to show as soon as the user accepted the EULA. */
	private ArrayList<Integer> postponedDialogs = new ArrayList<Integer>(1);
	
	/**
	 * Static, so it outlives a single instance: drill-down instances of this screen do not request
	 * the EULA dialog again within the same process. The instance flag below is true from the
	 * request until acceptEula, and the posted runnables in receiveStatusUpdate read it to decide
	 * whether to queue or show their dialog.
	 */
	private static boolean eulaDialogShown = false;	
	private boolean eulaDialogShowing = false;
	/** Cached EULA state, one of Utilities.UNKNOWN, YES or NO. */
	private byte eulaAccepted = Utilities.UNKNOWN;
	
	/** ID of the service whose button was selected when the screen was left, set in onPause. */
	private long leftFocusID = Long.MIN_VALUE;
	
		
	/**
	 * This contains the overview screen content i.e. the content that is actually interesting for the user.
	 */
	private FlipView flipView;
	
	
	/** Manages the channel button pages. */
	private ButtonPageManager pageManager;
	/**
	 * These page fields can be null: repopulateView cleans up and nulls a page when its option is
	 * off or a bundle is shown, and this code does not recreate it, so every use is null-checked.
	 */
	private SocialPage socialPage;
	private FavoritesPage favoritesPage;
	private FriendsPage friendsPage;
	/**
	 * The title bar sits in the headline only in bundle mode; the promo controller runs between
	 * onResume and onPause.
	 */
	private OverviewTitleBar titleBar;
	private PromoAreaController promoController;

	/**
	 * Kept as fields so each button's listeners can clear the other's pressed state, which makes
	 * the pair behave like radio buttons.
	 */
	private Button sortByName;
	private Button sortByTime;

	// stores the currently connected shopping channel, if set
	private IShopChannel connectedShopChannel = null;
	
	/** Having a bundle parent service means we're in drill down mode. */
	private IService bundleParentService = null;		
	/**
	 * Both rows live in the same footer spacer; showFooterIfNecessary makes at most one of them
	 * visible at a time.
	 */
	private HideRow footerMapRowContainer;
	private HideRow footerResortRowContainer;
	/**
	 * Created in fillMenu and only toggled in onPrepareOptionsMenu, which therefore relies on
	 * fillMenu having run first.
	 */
	private MenuItem showOnMap;
	private MenuItem facebookLogOut;
	private MenuItem myProfile;
	/**
	 * Static, so the check in executeAlienRegistration spans all instances in the process.
	 */
	private static boolean alienRegistered = false;


	/**
	 * The order here matters: ServiceButton.init comes before any button exists,
	 * requestWindowFeature comes before setContentView, and initWidgets comes after setContentView
	 * because it looks up views from the inflated layout.
	 */
	@Override
	public void doOnCreate(Bundle savedInstanceState) {		
		//Width/height is needed to have a service renderer, thus we init it on startup
		ServiceButton.init(getApplicationContext());
		
		// The backend starts asynchronously, so its state reaches this screen later through
		// receiveStatusUpdate.
		PluginControl.startValtevoBackendAsynch(this);

		// named before the notificator, whose still-running notice carries the name
		ValtevoApplication.setAppName(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "app_name"));

		// init notification system
		if (Notificator.instance() == null) {
			// Runs only for the first instance, while no notificator exists yet. With
			// ALLOW_NOTIFICATIONS the notificator also listens for plugin status and for events
			// with a null service, the same argument a root-level instance passes in onResume.
			Notificator.init(getApplicationContext());
			if (PluginOptions.ALLOW_NOTIFICATIONS) {
				PushPluginController.instance().addPluginStatusListener(Notificator.init(this));
				PushPluginController.instance().addEventListener(Notificator.instance(), null);
			}
		}
		
		setTitle(getString(ResourceTranslator.getStringId("main_deck")));
		// Android requires window features to be requested before content is set, so this call
		// must stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);			//Don't show the overall app title!
		setContentView(ResourceTranslator.getLayoutId("aq_overview"));
		// Guard against building a second FlipView and page set if the widgets already exist.
		if (null == flipView)
			initWidgets();
		// Raises the priority of the calling thread, which is the main thread because lifecycle
		// callbacks run there.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		FrameLayout contentSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		contentSpacer.addView(flipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		contentSpacer.setFocusable(false);

		View poweredScreenSpacer = findViewById(ResourceTranslator.getWidgetId("overview_powered_spacer"));
		poweredScreenSpacer.setVisibility(PluginOptions.POWERED_BY_VALTEVO_SUBLINE ? View.VISIBLE : View.GONE);

        GPSControl.instance().resetProfileIfNecessary(this);
        
        // check if we need a form of coarse positioning
        bUseCell = false;
		// When neither GPS nor network has a last known fix, a synthetic status with busy state 1
		// is pushed through receiveStatusUpdate. This takes the same path as a real busy status
		// and can open the first-start dialog before the backend reports anything.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Location lastGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastGPS == null && lastNetwork == null) {
        	PluginStatus noneState = new PluginStatus();
        	noneState.setBusy((byte) 1);
        	receiveStatusUpdate(noneState);
        }
        
		IntentFilter intentFilter = new IntentFilter();

		// Registers the receiver so that your service will listen for broadcasts
		intentFilter.addAction(PluginOptions.USE_CELLID_LOCATION);
		// Paired with unregisterReceiver in onDestroy; Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered, so the two calls must stay
		// matched.
		registerReceiver(mMyReceiver, intentFilter);

		// Comes after setAppName so the reloaded core strings pick up the app name just set.
		ValtevoApplication.resetCoreStrings();	// this is useful to load non-standard appname string

	}

    @Override
    protected boolean listenForOrientation() {
        // The base activity delivers bearingChanged only when this returns true, so the compass
        // option decides whether pages receive orientation updates.
        return PluginOptions.ENABLE_COMPASS;
    }   

    /**
     * Triggers the map screen to open in "pick point" mode.
     */
	protected void openPositionPickScreen() {
		// The "pickFakePos" extra opens the map in point-picking mode; openGotoView builds the
		// same intent.
		Intent mapScreen = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
		mapScreen.putExtra("pickFakePos", true);
		startActivity(mapScreen);
	}
	
	/**
	 * Builds the flip view and its pages, which all share one background drawable, and hands the
	 * flip view to the page manager so the channel pages start at PAGE_INDEX_CHANNELS. It then
	 * inflates both footer rows and wires the sort and map buttons.
	 */
	private void initWidgets() {
		// create flip view and register page manager
		flipView = new FlipView(this);
		IDrawable pageBackground = PluginLayout.backgroundFactory.createDrawable(this);
		flipView.setShowPageIndicator(false);
		flipView.setBackground(pageBackground);
		flipView.setHeaderHeight((int) ResourceTranslator.getDimension(this, "overview_screen_header_height"));
	    WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    mgr.getDefaultDisplay().getMetrics(metrics);

        flipView.setHeaderWidthPercentage(0.35f);
		socialPage = new SocialPage(this);
		socialPage.setPageBackground(pageBackground);
		
		favoritesPage = new FavoritesPage(this);
		favoritesPage.setPageBackground(pageBackground);

		friendsPage = new FriendsPage(this);
		friendsPage.setPageBackground(pageBackground);
		
		// The fixed "locwall" tag is registered first, then each configured tag from
		// CHANNEL_IGNORE_TAGS.
		pageManager = new ButtonPageManager(this, flipView, PluginOptions.PAGE_INDEX_CHANNELS);
		pageManager.addIgnoreTag("locwall");
		for (String rule : PluginOptions.CHANNEL_IGNORE_TAGS) {
			pageManager.addIgnoreTag(rule);
		}
		
		if (PluginOptions.POWERED_BY_VALTEVO_INSET) {
			throw new RuntimeException("Implement me: Powered by inset!");
		}
		pageManager.setPageBackground(pageBackground);			
		int bgColor = PluginColors.background;
		// Channel content gets a solid colour from PluginColors.background, separate from the
		// shared page background.
		pageManager.setContentBackground(new com.valtevo.me.client_modules.android.widgets.ColorDrawable(bgColor));
		pageManager.setListener(this);

		// create title bar
		titleBar = new OverviewTitleBar(this);

		// create promo area controller
		promoController = new PromoAreaController(this, (FrameLayout) findViewById(ResourceTranslator.getWidgetId("promo_area")));

		// Both HideRows are added to the same RelativeLayout, so their visibility has to be
		// switched together; showFooterIfNecessary does that.
		footerMapRowContainer = new HideRow(this);
		LayoutInflater inflater = getLayoutInflater();
		View footerMapRow = inflater.inflate(ResourceTranslator.getLayoutId("aq_list_footer"), null);
		footerMapRowContainer.setContentView(footerMapRow);
		((RelativeLayout) findViewById(ResourceTranslator.getWidgetId("vlist_footer_spacer"))).addView(footerMapRowContainer);

		footerResortRowContainer = new HideRow(this);
		View footerSortRow = inflater.inflate(ResourceTranslator.getLayoutId("aq_sort_footer"), null);
		footerResortRowContainer.setContentView(footerSortRow);
		((RelativeLayout) findViewById(ResourceTranslator.getWidgetId("vlist_footer_spacer"))).addView(footerResortRowContainer);
		
		TextView sortByLabel = (TextView) footerSortRow.findViewById(ResourceTranslator.getWidgetId("sort_by_label"));
		sortByLabel.setText(ResourceTranslator.getStringId("sort_by_label"));
		
		
		Button showOnMapButton = (Button) footerMapRow.findViewById(ResourceTranslator.getWidgetId("vlist_to_mapview"));
		showOnMapButton.setText(ResourceTranslator.getString(this, "view_on_map"));
		showOnMapButton.setTextColor(PluginColors.listscreen_MapButtonText);
		// Setting pressed on ACTION_DOWN gives immediate feedback; returning false leaves the
		// event to the default handling, so the click listener still fires.
		showOnMapButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button) v).setPressed(true);
					return false;
				}
				return false;
			}
		});
		showOnMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOnMap();
			}
		});
		
		sortByName = (Button) footerSortRow.findViewById(ResourceTranslator.getWidgetId("sort_by_name"));
		sortByName.setText(ResourceTranslator.getStringId("name"));
		sortByName.setTextColor(PluginColors.listscreen_MapButtonText);
		// Pressing name clears time on the same touch, so both never look pressed at once.
		sortByName.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button) v).setPressed(true);
					sortByTime.setPressed(false);
					return false;
				}
				return false;
			}
		});
		sortByName.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				sortByName();				
                // Android clears a button's pressed state when the touch ends, so 150 ms after the
                // click the chosen button is pressed again and the other released, making the
                // choice stick visually.
                v.postDelayed(new Runnable() {
                    public void run() {
                    	if(sortByName != null) {	//Not sure why this might be null...but it can cause a crash...
	                    	sortByTime.setPressed(false);
	                    	sortByName.setPressed(true);
	                    	sortByTime.invalidate();
	    					sortByName.invalidate();
                    	}
                    }
                }, 150);
			}
		});
		sortByTime = (Button) footerSortRow.findViewById(ResourceTranslator.getWidgetId("sort_by_time"));
		sortByTime.setText(ResourceTranslator.getStringId("time"));
		sortByTime.setTextColor(PluginColors.listscreen_MapButtonText);
		sortByTime.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((Button) v).setPressed(true);
					sortByName.setPressed(false);
					return false;
				}
				return false;
			}
		});
		sortByTime.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				sortByTime();
                // Mirror of the name button: after 150 ms time stays pressed and name is released.
                v.postDelayed(new Runnable() {
                    public void run() {
                    	if(sortByName != null) {	//Not sure why this might be null...but it can cause a crash...
	                    	sortByTime.setPressed(true);
	                    	sortByName.setPressed(false);	
	                    	sortByTime.invalidate();
	    					sortByName.invalidate();
                    	}
                    }
                }, 150);
			}
		});				
	}
	
	
	protected void sortByTime() {
		if (friendsPage != null) {
			friendsPage.sortByTime();
			friendsPage.repopulate();
		}
	}

	protected void sortByName() {
		if (friendsPage != null) {
			friendsPage.sortByName();
			friendsPage.repopulate();
		}
	}

	/**
	 * Shows the map footer or the resort footer depending on the given page.
	 * @param optionalPage the page to check, or null to use the currently centered page
	 */
	private void showFooterIfNecessary(FlipView.IFlipPage optionalPage) {
		// The map row appears only when the centered page is an AChannelPage whose service has at
		// least one event with a map position. For example, events [no position, position] set the
		// flag at index 1 and the loop stops there; with no matching event both rows are hidden.
		boolean showMapButton = false;
		boolean showResortButton = false;
		
		// The field is read once, so the rest of the method works on one reference even if
		// onDestroy clears the field.
		FlipView flipViewCopy = flipView;
		
		if (null != flipViewCopy) {
			
			FlipView.IFlipPage currentlyCenteredPage;
			// pageFocusChanged passes the new page in; other callers pass null and the flip view
			// is asked for its centered page.
			if (null == optionalPage) {
				currentlyCenteredPage = flipViewCopy.getCurrentlyCenteredPage();
			} else {
				currentlyCenteredPage = optionalPage;
			}

			if (currentlyCenteredPage instanceof AChannelPage) {
				showResortButton = currentlyCenteredPage == friendsPage && friendsPage.showFooter();
				IService centerService = ((AChannelPage) currentlyCenteredPage).getService();
				// Check if the service has events with mapposition set
				IPushEvent[] events;
				// A channel page without a service counts as having no events, so the map row
				// stays hidden.
				if (null == centerService) {
					events = new IPushEvent[0];
				} else {
					events = centerService.getEvents();
				}

				for (int i = 0; i < events.length; i++) {
					IPushEvent event = events[i];
					if (null != event.getMapPosition()) {
						showMapButton = true;
						break;
					}
				}
			}
			
			// Only the map row is checked because initWidgets creates both rows together.
			if (footerMapRowContainer != null) {
				if (showResortButton) {
					boolean sortedByName = friendsPage.sortedByName();
					sortByName.setPressed(sortedByName);
					sortByTime.setPressed(!sortedByName);
					
					footerResortRowContainer.appear();
					footerMapRowContainer.hide();
				} else if (showMapButton) {
					footerResortRowContainer.hide();
					footerMapRowContainer.appear();
				} else {
					footerMapRowContainer.hide();
					footerResortRowContainer.hide();
				}
			}
		}
	}
	


	@Override
	protected Dialog createDialog(int id) {
		Dialog createdDialog = null;
		if (id == SHUTDOWN_DIALOG) {
			final ProgressDialog shutdownDialog = new ProgressDialog(this);
			shutdownDialog.setTitle("");
			shutdownDialog.setCancelable(false);
			shutdownDialog.setIndeterminate(true);
			// The translated message is a format string, and the app name is filled into it.
			shutdownDialog.setMessage(String.format(ResourceTranslator.getString(this, "dialog_shutting_down"), ValtevoApplication.getAppName()));
			
			createdDialog = shutdownDialog;
		} else if (id == EULA_DIALOG) {
			createdDialog = createEulaDialog();
		} else if (id == FIRST_START_DIALOG) {
			// No first-start dialog is created while the plugin's busy string is
			// "init_pre_content".
			if (PushPluginController.instance().getCurrentStatus().getBusyString().equals("init_pre_content")) {
				createdDialog = null;
			} else {
				FirstStartDialog dialog = new FirstStartDialog(this, 
						new  android.view.View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The first-start dialog's button shuts down both the client and the
						// backend.
						closeClientAndService();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
					@Override
					public void onDismiss(DialogInterface dialog) {
						// After a non-canceled dismissal, and unless the activity is finishing,
						// the quick tip follows if QuickTipDialog allows it.
						if (!isFinishing()) {
							FirstStartDialog dlg = (FirstStartDialog) dialog;
							if (!dlg.wasCanceled()) {
								if (QuickTipDialog.shouldShowQuicktip(ValtevoAutonavi.this, QuickTipDialog.QUICK_TIP_FIRST_MAIN_DECK)) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											showDialog(QUICK_TIP_FIRST_MAINDECK_DIALOG);										
										}
									});									
								}
							}
						}
					}
				});
				createdDialog = dialog;
			}
		} else if (QUICK_TIP_FIRST_MAINDECK_DIALOG == id) {
			createdDialog = new QuickTipDialog(this, QuickTipDialog.QUICK_TIP_FIRST_MAIN_DECK);
		} else if (RATING_DIALOG == id) {
			createdDialog = RatingDialogController.getMarketRateDialog(this, RATING_DIALOG);
		} else if (UPDATE_AVAILABLE_DIALOG == id) {
			createdDialog =  UpdateDialogController.getUpdateDialog(this, 
					PushPluginController.instance().getCurrentStatus().getUpdateVersion());
		} else { 
			createdDialog = super.createDialog(id);
		}
		return createdDialog;
	}	
	


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_X) && (event.isAltPressed())) {
			closeClientAndService();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && (footer != null)) {
			if (null == bundleParentService) {
				// back-key on on a 'first level' entry will send client to background
				moveTaskToBack(true);
			}

		}
		if (event.isShiftPressed() && keyCode == AndroidSettings.INFO_MAGIC_KEY) {
			startActivity(new Intent(getBaseContext(), InfoScreen.class));
		}
		return super.onKeyDown(keyCode, event);
	}
	


	@Override
	public void fillMenu(Menu menu) {
		showOnMap = menu.add(StringProvider.instance().getString((short) 5));
		showOnMap.setIcon(android.R.drawable.ic_menu_mapmode);

		showOnMap.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	showOnMap();
                return true;
            }
        });
		
		
		myProfile = menu.add(ResourceTranslator.getString(this, "my_profile"));
		myProfile.setIcon(ResourceTranslator.getDrawable(this, "aq_menu_my_profile"));
		
		myProfile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	showMyProfile();
                return true;         
            }
        });
		
				
		if (PluginOptions.SHOW_SERVICES_SCREEN) {
			menu.add(ResourceTranslator.getString(this, "menu_settings")).setIcon(android.R.drawable.ic_menu_preferences)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					openServicesScreen();
					return true;
				}
			});
		}
		if (PluginOptions.SHOW_VALTEVO_HELP) {
			menu.add(ResourceTranslator.getString(this, "menu_help")).setIcon(android.R.drawable.ic_menu_help)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					openHelp();
					return true;
				}
			});
		}
		if (PluginOptions.ENABLE_FACEBOOK && PluginOptions.SHOW_FACEBOOK_LOGOUT_ON_MAINDECK) {
			facebookLogOut = menu.add(ResourceTranslator.getString(this, "menu_log_out"));
			facebookLogOut.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					fbLogOut();
					return true;
				}
			});
		}

        if (PluginOptions.SHOW_OFF_OPTION) {
			MenuItem offItem = menu.add(ResourceTranslator.getString(this, "menu_off"));
			offItem.setIcon(android.R.drawable.ic_lock_power_off);
			offItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
	            	closeClientAndService();
	                return true;
	            }
	        });
        }
	}
	

	protected void showMyProfile() {

		// Opens the profile URL from the social controller in the in-app browser with "info" set
		// to false; help pages use true.
		Intent internetStuff = new Intent(getBaseContext(), ValtevoBrowser.class);
		
		String url = PushPluginController.instance().getSocialController().getMyProfileURL();

		internetStuff.putExtra("url", url);
		internetStuff.putExtra("info", false);
		startActivity(internetStuff);

	}

	protected void showOnMap() {
		// Only the social and favorites pages can show channels on the map; with any other
		// centered page this does nothing.
		FlipView.IFlipPage visiblePage = flipView.getCurrentlyCenteredPage();
		
		if (visiblePage == socialPage) {
			socialPage.showChannelOnMap(this);
		}
		if (visiblePage == favoritesPage) {
			favoritesPage.showChannelOnMap(this);
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The map item needs a centered social or favorites page plus map events on either page.
		// For example, with favorites centered and map events only on the social page, the item is
		// still shown. If reading the centered page throws, map events are treated as absent and
		// the item is hidden.
		boolean hasMapEvents = socialPage == null ? false : socialPage.hasMapEvents();
		hasMapEvents |= favoritesPage == null ? false : favoritesPage.hasMapEvents();
		boolean socialPageVisible = false;
		boolean favPageVisible = false;
		boolean friendsPageVisible = false;
		
		if (flipView != null) {
			try {
				FlipView.IFlipPage viewedPage = flipView.getCurrentlyCenteredPage();
				favPageVisible = viewedPage == favoritesPage ? true : false;
				socialPageVisible = viewedPage == socialPage ? true : false;
				friendsPageVisible = viewedPage == friendsPage;
			} catch (Exception e) {
				hasMapEvents = false;
			}
		}
		
		// The profile item also needs ENABLE_MY_PROFILE and the social page in the center.
		myProfile.setVisible((PluginOptions.ENABLE_MY_PROFILE) && (socialPageVisible || friendsPageVisible));
		
		showOnMap.setVisible((favPageVisible || socialPageVisible) && hasMapEvents);
		if (facebookLogOut != null) {
			facebookLogOut.setVisible(PushPluginController.instance().getSocialController().getStatus().getFacebookState() == 2);
		}
		return super.onPrepareOptionsMenu(menu);
	}



	protected void openGotoView() {
		// Builds the same pick-point intent as openPositionPickScreen.
		Intent intent = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
		intent.putExtra("pickFakePos", true);
		startActivity(intent);
	}
	
	
	/**
	 * Launch web view showing help page.
	 */
	private void openHelp() {
		// Reports the help view to analytics before the help URL opens in the browser with "info"
		// set to true.
		PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("MainDeck");

		Intent internetStuff = new Intent(getBaseContext(), ValtevoBrowser.class);
		String helpURL = StringProvider.instance().getURL((byte) 0);
		internetStuff.putExtra("url", helpURL);
		internetStuff.putExtra("info", true);
		startActivity(internetStuff);
	}

	

	/**
	 * Shutdown order: mark the app as exiting, stop notifications and animation, and save page and
	 * button state before the progress dialog appears. Then turn off the home-screen widget
	 * service if one is active, stop the backend asynchronously, and close every other activity;
	 * coreShutDownComplete later finishes the job.
	 */
	private void closeClientAndService() {
		ValtevoApplication.exit();
		if(Notificator.instance() != null) {
			Notificator.instance().shutDown();
		}
		Animator.instance().end();
		storeActivityState();
		showDialog(SHUTDOWN_DIALOG);
		WidgetControlService service = WidgetControlService.getActiveInstance();
		if (service != null) {
			service.handleTurnOff();
		}

		PluginControl.stopValtevoBackendAsynch(this);
		
		ValtevoActivity.closeAllButMe(this);	// this will cause the shutdown of GUI-client and shutdown routine of backend
	}

	
	/**
	 * Callback for the end of the core shutdown started by closeClientAndService; startShutDown
	 * comes from the base activity.
	 */
	public void coreShutDownComplete() {
		startShutDown();
	}

	/**
	 * Opens the settings screen centered on the top-level service currently in focus.
	 */
	public void openServicesScreen() {
		// Both branches climb getBundle() to the topmost ancestor. For a service C inside bundle B
		// inside bundle A, A's ID becomes "start_center_id". If the selected button is not a
		// ServiceButton, no extra is set.
		Intent settingsManager = new Intent(getBaseContext(), SettingsScreen.class);
		
		// there is the special case of when we're already inside a service, then the settings
		// screen should open centered at current service
		if (null != bundleParentService) {
			IService parent = bundleParentService;
			while (parent.getBundle() != null) {
				parent = parent.getBundle();
			}
			settingsManager.putExtra("start_center_id", parent.getID());
		} else {
			// else if we're in the normal main channels view, we center on what user is looking at
			MovableButton startCenter = pageManager.getSelectedButton();
			if (startCenter instanceof ServiceButton) {
				IService parent = ((ServiceButton) startCenter).getService();
				while (parent.getBundle() != null) {
					parent = parent.getBundle();
				}
				settingsManager.putExtra("start_center_id", parent.getID());
			}
		}

		startActivity(settingsManager);
	}

	private void storeButtonPositions() {
		// Turns the manager's list into two parallel arrays, one for service IDs and one for
		// positions. For example [(7,0),(9,2)] becomes {7,9} and {0,2}; a null entry leaves zeros
		// at its index. The order is saved for the bundle parent in bundle mode and for null at
		// root level.
		ArrayList<ButtonPageManager.ServicePosition> positions = pageManager.getServicePositions();
		long[] servicesSorting;
		short[] positionsVisibles;			

		servicesSorting = new long[positions.size()];
		positionsVisibles = new short[servicesSorting.length];

		for (int i = positionsVisibles.length - 1; 0 <= i; --i) {
			ButtonPageManager.ServicePosition nextPlace = positions.get(i);
			if (null != nextPlace) {
				servicesSorting[i] = nextPlace.serviceID;
				positionsVisibles[i] = nextPlace.position;
			}
		}
		
		if (null != bundleParentService) {
			PushPluginController.instance().setServicesSorting(bundleParentService, servicesSorting,
					positionsVisibles);
		} else {
			PushPluginController.instance().setServicesSorting(null, servicesSorting, positionsVisibles);
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore what we're drilled into if anything.
		Bundle extras = getIntent().getExtras();
		long serviceToBundle;
		if (extras == null) {
			serviceToBundle = Long.MIN_VALUE;
		} else {
			serviceToBundle = extras.getLong(BUNDLE_PARENT_ID_KEY, Long.MIN_VALUE);
		}
		bundleParentService = PushPluginController.instance().getServiceToId(serviceToBundle);
		// repopulate all page buttons
		FrameLayout headline = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("overview_headline_bar"));
		headline.removeAllViews();
		repopulateView();
		// Root mode applies when there is no extra, the ID resolves to no service, or the base
		// class's header shows the service itself. Otherwise the title bar goes into the headline
		// and the parent is marked read; the child-count check keeps the title bar from being
		// added twice.
		if (serviceToBundle == Long.MIN_VALUE || bundleParentService == null || header.showService(bundleParentService)) {
			// root menu mode (or submenu triggered by headline)
			if (headline.getChildCount() > 0) {
				headline.removeAllViews();
			}
		} else {
			titleBar.setBundleService(bundleParentService);
			PushPluginController.instance().setServiceRead(bundleParentService);
			if (headline.getChildCount() < 1)
				headline.addView(titleBar);
		}

		// register for service changes
		PushPluginController.instance().addServiceListener(this);
		PushPluginController.instance().addEventListener(this, bundleParentService);
		PushPluginController.instance().addPluginStatusListener(this);
		// apply the current status right away
		receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());

	    
	    WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    mgr.getDefaultDisplay().getMetrics(metrics);
	    // Applied on every resume as well as in initWidgets.
	    flipView.setHeaderWidthPercentage(0.35f);


	    // Request focus for the flip view after 300ms.
		flipView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (null != flipView)
					flipView.requestFocus();
			}
		}, 300);

		// Removed again in onPause, so focus changes only update the footer while the screen is in
		// the foreground.
		flipView.addPageFocusListener(this);
		flipView.postInvalidate();
		promoController.start();
		
		executeAlienRegistration();
		showRatingDialogIfNecessary();
		
        // bUseCell holds the value read in onPause, so cell-ID location is switched back on after
        // a pause that ended with it enabled.
        if (bUseCell) {
        	ValtevoApplication.enableCellIDLocation();
        }
	}
	
	private void runTest() {		
		AqLog.e(this, "===== Started testing =====");
		AqLog.e(this, "");
		String appName = ValtevoApplication.getAppName();
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "dialog_title_first_start"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "dialog_shutting_down"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "notification_client_is_active"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "quicktip_maindeck"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "gps_only_in_foreground"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "gps_is_off"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "gps_is_low"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "notification_running_in_background"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(this, "widget_app_is_off"), appName));
		AqLog.e(this, String.format(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "position_set_confirmation"), "LOCATION_NAME"));	    			
		AqLog.e(this, "");
		AqLog.e(this, "===== Stopped testing =====");
	}
	
	private void showRatingDialogIfNecessary() {
		if (RatingDialogController.shouldShowDialog(this)) {
			if (eulaDialogShowing) {
				postponedDialogs.add(RATING_DIALOG);
			} else {
				showDialog(RATING_DIALOG);
			}
		}
	}

	/**
	 * Store left deck as primitive key value.
	 */
	private void storeLeftDeck() {
		// Saves the centered page index under LEFTDECK_STORAGE_KEY in the private
		// "valtevo_gui_storage" preferences; commit writes synchronously before returning.
		FlipView flipViewCopy = flipView;
		if (null != flipViewCopy) {
			short currentlyCenteredPageIndex = flipViewCopy.getCurrentlyCenteredPageIndex();
			
			SharedPreferences prefs = getSharedPreferences("valtevo_gui_storage",
					Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (null != prefEditor) {
					prefEditor.putInt(LEFTDECK_STORAGE_KEY, currentlyCenteredPageIndex);
					prefEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Retrieve what the user last had focused.
	 * @return the channels page index if nothing has been stored yet, otherwise the number of the page.
	 */
	private byte getLeftDeck() {
		// Reads back the stored index and narrows the int to a byte; for example a stored 2 gives
		// 2, and an absent key gives PAGE_INDEX_CHANNELS.
		SharedPreferences prefs = getSharedPreferences("valtevo_gui_storage", Context.MODE_PRIVATE);
		if (!prefs.contains(LEFTDECK_STORAGE_KEY)) {
			return (byte) PluginOptions.PAGE_INDEX_CHANNELS;
		} else {
			int recoveredPage = prefs.getInt(LEFTDECK_STORAGE_KEY, PluginOptions.PAGE_INDEX_CHANNELS);
			return (byte) recoveredPage; 
		}
	}

	private void executeAlienRegistration() {
		// Checked on every resume, so registration is attempted each time while the option is on
		// and the static flag is false.
		if (PluginOptions.USE_ALIEN_REGISTRATION && !alienRegistered) {
			PushPluginController.instance().registerAlienAccount(PluginOptions.ALIEN_REGISTRATION_NAME);
		}
	}

	/**
	 * Rebuilds the pages and buttons for either the root services or the children of the bundle parent.
	 */
	private void repopulateView() {
		// Chooses the service list, with all services at root level and the parent's children in
		// bundle mode, and shows the header only at root. Social and favorites pages are inserted
		// at their configured indices if they are missing, then refreshed; outside root mode, or
		// with their option off, they are cleaned up for good.
		pageManager.setBundleMode(bundleParentService != null);
		IService[] services;
		if (bundleParentService == null) {
			services = PushPluginController.instance().getServicesCopy();
		} else {
			services = bundleParentService.getChildServices();
		}
		flipView.showHeader(bundleParentService == null);
		if (PluginOptions.ENABLE_LOCAL_WALL && bundleParentService == null) {
			if (socialPage != null) {
				if (flipView.getPageIndex(socialPage) < 0) {
					flipView.addPage(socialPage, PluginOptions.PAGE_INDEX_LOCAL_WALL);
				}
				socialPage.repopulate();
			}
		} else if (socialPage != null) {
			socialPage.cleanUp();
			socialPage = null;
		}
		pageManager.repopulate(services);
		if (PluginOptions.ENABLE_FAVORITES_PAGE && bundleParentService == null) {
			if (favoritesPage != null) {
				if (flipView.getPageIndex(favoritesPage) < 0) {
					flipView.addPage(favoritesPage, PluginOptions.PAGE_INDEX_FAVORITES);
				}
				favoritesPage.repopulate();
			}
		} else if (favoritesPage != null) {
			favoritesPage.cleanUp();
			favoritesPage = null;
		}
		if (PluginOptions.ENABLE_FRIENDS_PAGE && bundleParentService == null) {
			if (friendsPage != null) {
				if (flipView.getPageIndex(friendsPage) < 0) {
					flipView.addPage(friendsPage, PluginOptions.PAGE_INDEX_FRIENDS);
				}
				friendsPage.repopulate();
			}
		} else if (friendsPage != null) {
			friendsPage.cleanUp();
			friendsPage = null;
		}

		// restore the last centered page once the flip view has been laid out (retried a few times)
		Handler handler = new Handler(Looper.getMainLooper());
		// Page restore waits for layout: it tries every 20 ms, up to five times, until the flip
		// view has a non-zero width. It then flips to the stored page and, for an index above 0,
		// focuses the button of the service selected at the last pause. If all five tries see
		// width 0, neither the page nor the footer is restored.
		handler.postDelayed(new Runnable() {
			private int trials = 0;

			@Override
			public void run() {
				trials++;
				if (flipView != null && flipView.getWidth() != 0) {
					byte leftDeck = getLeftDeck();
					// A negative stored index skips the flip and leaves the page where it is.
					if (leftDeck >= 0) {
						flipView.flipImmediatelyToPageIndex(leftDeck);
					}
					if (leftDeck > 0) {
						pageManager.focusOn(leftFocusID);
					}
					showFooterIfNecessary(null);
				} else if (trials < 5) {
					new Handler(Looper.getMainLooper()).postDelayed(this, 20);
				}
			}
		}, 20);
	}

	@Override
	protected void onPause() {
		if (inBundleMode()) {
        	// Mark service read per bundle view.
        	PushPluginController.instance().setServiceRead(bundleParentService);
        }
		storeActivityState();

		ServiceButton selectedButton = pageManager.getSelectedButton();
		// With no selected button, Long.MIN_VALUE is stored.
		leftFocusID = selectedButton == null ? Long.MIN_VALUE : selectedButton.getService().getID();
		
		flipView.removePageFocusListener(this);
		PushPluginController.instance().removeServiceListener(this);
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().removePluginStatusListener(this);

		promoController.stop();
		if (socialPage != null) {
			socialPage.unhook();
		}
		if (friendsPage != null) {
			friendsPage.unhook();
		}
		if (favoritesPage != null) {
			favoritesPage.unhook();
		}
		if (connectedShopChannel != null) {
			connectedShopChannel.removeAllJobListeners();
		}
		
        // The cell-location state is read before exit is called, so onResume can restore it.
        bUseCell = ValtevoApplication.getCellEnabled();
        ValtevoApplication.exit();
		
		super.onPause();
	}
	
	private void storeActivityState() {
		// Bundle views never overwrite the root's saved page, while the button order is saved in
		// both modes and keyed by parent inside storeButtonPositions.
		if (!inBundleMode()) {
        	// only store the left deck if we're at the root level
        	storeLeftDeck();
        }
		
		storeButtonPositions();
	}

	@Override
	protected void onDestroy() {
		// Cleaning up and nulling these fields makes the posted runnables' null checks skip their
		// work once the activity is gone.
		flipView.cleanUp();
		flipView = null;
		pageManager.cleanUp();
		pageManager = null;
		titleBar.cleanUp();
		titleBar = null;
		// Matches the registerReceiver call in doOnCreate.
		unregisterReceiver(mMyReceiver);
		bUseCell = false;
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// ensure getIntent() returns the newest value
		setIntent(intent);
	}

	/**
	 * Invoked by plugin controller when a new service arrives.
	 */
	public void handleNewService(IService newService) {
		// A new service gets a button only when its bundle parent matches the one shown: both null
		// at root, or equal IDs in bundle mode. For example, while bundle 42 is shown, a child of
		// 42 is added and a root service is ignored. Comparing IDs lets a different object for the
		// same parent still match.
		IService daddy = newService.getBundle();
		boolean sameDaddy = false;
		if (bundleParentService == null && daddy == null) {
			sameDaddy = true;
		} else if (bundleParentService != null && daddy != null && bundleParentService.getID() == daddy.getID()) {
			sameDaddy = true;
		}
		if (sameDaddy) {
			pageManager.addButtonAsynch(newService);
		}
	}

	/**
	 * Shortcut to check whether we're in bundle modus. This is the case
	 * if a bundle parent service reference is stored. 
	 */
	private boolean inBundleMode() {
		return bundleParentService != null;
	}

	/**
	 * Fired by plugin when something at service has changed.
	 */
	public void handleServiceChanged(IService changedService) {
		// Redraws the button of the changed service.
		pageManager.invalidateServiceButton(changedService);
	}

	/**
	 * Fired by plugin when service has been deleted.
	 */
	public void handleServiceDeleted(IService deletedService) {
		// Takes the deleted service's button off the pages.
		pageManager.removeButtonToService(deletedService);
	}

	/**
	 * Invoked when a service instance has been replaced.
	 */
	public void handleServiceReplaced(IService oldService, IService replacement) {
		// Rebinds the existing button to the replacement service.
		pageManager.replaceButtonService(oldService, replacement);
	}

	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
		// Event changes only redraw the button of the affected child service.
		invalidateServiceButton(changedEvent, inChildService);
	}

	@Override
	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		invalidateServiceButton(removed, inChildService);
	}

	@Override
	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		invalidateServiceButton(newEvent, inChildService);
	}

	@Override
	public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents,
			IPushEvent[] newEvents) {
		// Only one button needs redrawing, so the first new event is used, or else the first
		// removed one. The footer is then refreshed on the UI thread because map-positioned events
		// may have appeared or vanished.
		if (newEvents.length > 0) {
			invalidateServiceButton(newEvents[0], inChildService);
		} else if (removedEvents.length > 0) {
			invalidateServiceButton(removedEvents[0], inChildService);
		}
		runOnUiThread(footerUpdater);
	}
	
	/**
	 * A single Runnable reused for every bulk change instead of one allocation per call.
	 */
	private Runnable footerUpdater = new Runnable() {
		
		@Override
		public void run() {
			showFooterIfNecessary(null);
		}
	};


	
	/**
	 * Only the child service decides which button is redrawn; the event argument is not read, and
	 * the check covers the page manager having been released in onDestroy.
	 */
	private void invalidateServiceButton(IPushEvent event, IService childService) {
		// invalidate corresponding button if available -- for bundle services:
		// just use the childService but not the potentially artificial parent.
		if (pageManager != null) {
			pageManager.invalidateServiceButton(childService);
		}
	}	

	@Override
	public void handleAddButtonPressed(short targetPosition) {
		playClickSound();
		// react on button click
		openStore(targetPosition);
	}

	private void openStore(short targetPosition) {
		// Reports the shop entry to analytics before the shop starts.
		Intent intent = new Intent(getBaseContext(), ShopMain.class);
		intent.putExtra("targetPosition", targetPosition);
		PushPluginController.instance().getAnalyticsReporter().reportShopEntered();
		startActivity(intent);
	}	

	@Override
	public void handleButtonPressed(ServiceButton btn) {
		PushPluginController.instance().getAnalyticsReporter().reportChannelEntered(btn.getService());
		playClickSound();

		// the bundle service (type 3)?
		if ((btn.getService().getServiceType() == 3)
				&& (btn.getService().getChildServices() != null) && (btn.getService().getChildServices().length > 0)) {
			Intent nuOverviewIntent = new Intent(getBaseContext(), ValtevoAutonavi.class);
			nuOverviewIntent.putExtra(ValtevoAutonavi.BUNDLE_PARENT_ID_KEY, btn.getService().getID());
			startActivity(nuOverviewIntent);
			return;
		}

		if (btn.getService().getServiceType() != 3) {

			// if the channel is a reactive channel (type 0) then launch the channel's query URL
			if (btn.getService().getServiceType() == 0) {
				Intent internetStuff = new Intent(getBaseContext(), ValtevoBrowser.class);
				internetStuff.putExtra("url", PushPluginController.instance().getReactiveQueryURL(btn.getService()));
				startActivity(internetStuff);
			} else {
				// whether the channel has more than one event but 0 or 1 that's the question
				if (btn.getService().getOverallEventCount() < 2) {
					Intent detailScreen = new Intent(getBaseContext(), DetailScreen.class);
					detailScreen.putExtra("serviceId", btn.getService().getID());
					startActivity(detailScreen);
				} else {
					// put the selected channel's ID into the intent extra
					Intent resultlistScreen = new Intent(getBaseContext(), ResultListScreen.class);
					// The result list receives the service ID under the "serviceName" key.
					resultlistScreen.putExtra("serviceName", btn.getService().getID());
					startActivity(resultlistScreen);
				}
			}
		}
	}

    @Override
    public void handleButtonRemoved(ServiceButton removedButton) {
        PushPluginController.instance().getShopController()
                        .unsubscribeChannel(removedButton.getService());
        
    }

	@Override
	public void pageFocusChanged(FlipView.IFlipPage nowFocusedPage) {
		showFooterIfNecessary(nowFocusedPage);
	}
	
	/** Intent extra key holding the ID of the bundle parent service. */
	private static final String BUNDLE_PARENT_ID_KEY = "bundle_parent";

	/**
	 * These IDs must stay distinct from SHUTDOWN_DIALOG and FIRST_START_DIALOG for createDialog's
	 * dispatch.
	 */
	private static final int EULA_DIALOG = 689;
	private static final int QUICK_TIP_FIRST_MAINDECK_DIALOG = 688;

	private static final int RATING_DIALOG = 690;
	private static final int UPDATE_AVAILABLE_DIALOG = 691;


	/**
	 * Dismisses the dialog, caches and persists acceptance, then replays the queued dialogs on the
	 * UI thread, newest first. The first-start dialog is replayed only if the busy state is still
	 * 1; for example, a queue of [first start, update] with busy state 0 shows only the update
	 * dialog. The queue is cleared afterwards.
	 */
	private void acceptEula() {
		dismissDialog(EULA_DIALOG);
		eulaDialogShowing = false;
		eulaAccepted = Utilities.YES;
        
		AndroidGuiStorageHandler.init(this).setEulaAccepted(true);
		if (null != flipView) {
			flipView.post(new Runnable() {
				public void run() {
					// show the dialogs that were postponed while the EULA dialog was showing
					for (int dlgId = postponedDialogs.size() - 1; dlgId >= 0; --dlgId) {
						// the first start dialog only makes sense while still busy
						if (postponedDialogs.get(dlgId) != FIRST_START_DIALOG
								|| PushPluginController.instance().getCurrentStatus().getBusyState() == 1) {
							showDialog(postponedDialogs.get(dlgId));
						}
					}
					postponedDialogs.clear();
				}
			});
		}
	}

	/**
	 * Caches and persists the refusal, then shuts the app down.
	 */
	private void declineEula() {
		eulaAccepted = Utilities.NO;
		
		AndroidGuiStorageHandler.init(this).setEulaAccepted(false);
		closeClientAndService();
	}

	/**
	 * The dialog is cancelable, but canceling it counts as declining, so the only way past it is
	 * accepting.
	 */
	private AlertDialog createEulaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setMessage(ResourceTranslator.getString(this, "eula"));
		builder.setNegativeButton(ResourceTranslator.getString(this, "decline"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				declineEula();				
			}
		});
		builder.setPositiveButton(ResourceTranslator.getString(this, "accept"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				acceptEula();		
			}
		});

		// cancelling the dialog (e.g. by back button) declines the EULA
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				declineEula();
			}
		});
		// swallow the search key while the dialog is showing
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key; every other key is handled normally.
				if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
				
			}
		});
		
		return builder.create();
	}

	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		synchronized (this) {
            if (newStatus.isInSleepMode()) {
            	ServiceButton.clearStaticBuffers();
            }
			
			synchronized (this) {
				if (PluginOptions.SHOW_VALTEVO_EULA && !eulaAccepted() && !eulaDialogShown) {
					eulaDialogShown = true;
					eulaDialogShowing = true;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(EULA_DIALOG);
						}
					});
				}
    		}
            
			// while the EULA dialog is showing, other dialogs are postponed
			if (PluginOptions.SHOW_FIRST_START_DIALOG && newStatus.getBusyState() == 1) {
				// eulaDialogShowing is set before these runnables are posted, so a status that
				// triggers the EULA also queues the first-start dialog behind it.
				flipView.post(new Runnable() {
					public void run() {
						if (eulaDialogShowing) {
							postponedDialogs.add(FIRST_START_DIALOG);
						} else {
							showDialog(FIRST_START_DIALOG);
						}
					}
				});
			}
			// The update dialog appears only when UpdateDialogController approves this version,
			// and is queued the same way while the EULA is up.
			if (PluginOptions.SHOW_UPDATE_DIALOG && newStatus.isUpdateAvailable()
					&& UpdateDialogController.shouldShowDialog(this, newStatus.getUpdateVersion())) {
				flipView.post(new Runnable() {
					public void run() {
						if (eulaDialogShowing) {
							postponedDialogs.add(UPDATE_AVAILABLE_DIALOG);
						} else {
							showDialog(UPDATE_AVAILABLE_DIALOG);
						}
					}
				});
			}
			if (!newStatus.getConnected() ) {
			}
		}
	}

	
	/**
	 * Lazily loads the persisted answer: UNKNOWN triggers one storage read that caches YES or NO,
	 * and later calls use the cached value, which acceptEula and declineEula also set.
	 */
	private boolean eulaAccepted()
	{
		if (eulaAccepted == Utilities.UNKNOWN) {
			eulaAccepted = AndroidGuiStorageHandler.init(this).getEulaAccepted() ? Utilities.YES : Utilities.NO;
		}
		return eulaAccepted == Utilities.YES;
	}


	@Override
	protected void bearingChanged(SensorEvent event) {
		if (null != flipView) {
			ArrayList<FlipView.IFlipPage> pages = flipView.getPages();

			for(int idx = pages.size() - 1; idx >= 0; --idx) {
                FlipView.IFlipPage nextPage = pages.get(idx);
				if (nextPage instanceof IOrientationProcessor) {
					((IOrientationProcessor) nextPage).orientationChanged(getBearing());
				}
			}
		}
	}

	/**
	 * Registered for PluginOptions.USE_CELLID_LOCATION in doOnCreate and unregistered in
	 * onDestroy.
	 */
	private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
	/**
	 * Carries the cell-ID location state across pause and resume: set in onPause, acted on in
	 * onResume, and reset to false in doOnCreate and onDestroy.
	 */
	private boolean bUseCell = false;
	
	
	private class MyIntentReceiver extends BroadcastReceiver {	
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      if(intent.getAction().equals(PluginOptions.USE_CELLID_LOCATION)) {
	      }
	   }
	}	
}
