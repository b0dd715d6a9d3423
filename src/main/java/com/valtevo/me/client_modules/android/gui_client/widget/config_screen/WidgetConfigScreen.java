/*
 * Lets the user pick a push service for a home-screen widget and then saves that choice. onCreate
 * builds the list view and loads the shared radio bitmaps. It may start a MapABC location feed and
 * shows a EULA dialog. onResume resolves the widget ID and loads the stored selection, then starts
 * a worker thread that starts ValtevoService and waits for the main deck before rows are filled in
 * on the UI thread. Service listener callbacks add or remove rows while the screen is resumed. OK
 * either broadcasts the chosen ID or shows a please-wait widget view, posts an Executor that
 * persists the config and starts WidgetControlService, and returns RESULT_OK.
 */
package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetBlocker;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetControlService;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetServiceConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetViewFactory;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.mapabc.mapapi.LocationManagerProxy;

public class WidgetConfigScreen extends Activity implements ServiceRow.ICheckedRequestListener, IServiceListener {
	
	public static final String EXTRA_KEY_PRESELECTION = "preSelected";
	/**
	 * Intent extra that onResume checks first for the widget ID, before the standard
	 * AppWidgetManager extra.
	 */
	public static final String EXTRA_KEY_WIDGET_ID = "widgetID";
	public static final String EXTRA_SELECTION_RESULT_KEY_KEY = "selectionKey";
		
	/**
	 * Stays -1 until onResume resolves it from the intent; the same ID is used to read, store and
	 * redraw the widget.
	 */
	private int widgetID = -1;

	/**
	 * The one row currently shown as checked, kept so handleCheckedRequested can uncheck it and
	 * get radio-button behaviour across rows.
	 */
	private ServiceRow lastChecked = null;
	
	private DynamicListView listView;
	private LoadingRow loadingRow;
	
	
	/**
	 * Long.MIN_VALUE means nothing chosen; okButtonPressed treats any negative value as a cancel.
	 */
	private long currentlyCheckedID = Long.MIN_VALUE;
	private String currentlyCheckedIconUrl;
	
	
	/**
	 * Loaded once in onCreate and handed to every ServiceRow, so all rows share the same four
	 * bitmaps.
	 */
	private Bitmap radioOn;
	private Bitmap radioOnFocus;
	private Bitmap radioOff;
	private Bitmap radioOffFocus;
		
	private String broadcastAction = null;
	private String selectionResultKey = null;
	
	
	// set when no last known location is available, to feed positions to the plugin
	private LocationManagerProxy locMgrProxy = null;
	
	/**
	 * Set to YES or NO by the EULA dialog buttons; a NO also finishes the activity.
	 */
	private byte eulaAccepted = Utilities.UNKNOWN;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		ResourceTranslator.initExplicitly(this);
		PluginControl.applyLayout(this);
		setContentView(ResourceTranslator.getLayoutId("aq_widget_config"));
		
	
		View theView = findViewById(ResourceTranslator.getWidgetId("widget_config_container"));
		theView.setBackgroundColor(PluginColors.background);
		
		TextView selectLabel = (TextView)findViewById(ResourceTranslator.getWidgetId("widget_select_label"));
		selectLabel.setTextColor(PluginColors.detailpage_Headline);
		
		
		//-- Ok button
		Button okButton = (Button)findViewById(ResourceTranslator.getWidgetId("but_ok"));
		okButton.setText(getString(android.R.string.ok));
		okButton.setOnClickListener(	new View.OnClickListener(){
			
			public void onClick(View v) {
				okButtonPressed();		
			}
		});		
		//-- Cancel button
		Button cancelButton = (Button)findViewById(ResourceTranslator.getWidgetId("but_cancel"));
		cancelButton.setText(getString(android.R.string.cancel));
		cancelButton.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
				cancelButtonPressed();				
			}
		});		
		
		
		TextView nameLabel = (TextView)findViewById(ResourceTranslator.getWidgetId("widget_select_label"));
		nameLabel.setVisibility(View.GONE);
		
		// The cast needs these resources to be bitmap drawables; any other drawable type would
		// throw ClassCastException here.
		radioOn = ((android.graphics.drawable.BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_on"))).getBitmap();
		radioOnFocus = ((android.graphics.drawable.BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_on_pressed"))).getBitmap();
		radioOff = ((android.graphics.drawable.BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_off"))).getBitmap();
		radioOffFocus = ((android.graphics.drawable.BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_off_pressed"))).getBitmap();
		
		
		// The DynamicListView is drawn through this host view, which is then placed into the
		// content_spacer frame.
		ViewListHost host = new ViewListHost(this);
		
		listView = new DynamicListView(host);
		listView.setBackground(new ColorDrawable(PluginColors.background));
		listView.setFadeColor(PluginColors.shadowColorDeep);
		
		// Placeholder row shown until the service list is built; it is removed once the deck has
		// loaded, on a load failure, or when a new service arrives.
		loadingRow = new LoadingRow(this, listView);
		
		FrameLayout spacer = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		spacer.addView(host);
		
		
		// Defaults to canceled, so leaving by back, decline or cancel never reports success; only
		// the non-broadcast OK path replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		 LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		 Location gpsLocation = lm.getLastKnownLocation (LocationManager.GPS_PROVIDER);//"gps"
		 Location netLocation = lm.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);//"network"
		 
		 // The proxy is used only when neither platform provider has a last known location and the
		 // SIM is ready on a known network type. It then reports every 20000 ms or 500 m to
		 // locListener, and onDestroy removes those updates.
		 if( gpsLocation == null && netLocation == null ){
			 TelephonyManager telMgr = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
			 
			 if( telMgr.getSimState() == TelephonyManager.SIM_STATE_READY
					 && telMgr.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN )
			 {
				locMgrProxy = new LocationManagerProxy(this, PluginOptions.MAP_API_KEY); 
				
				locMgrProxy.getLastKnownLocation("MapABCNetwork");
			       
				locMgrProxy.requestLocationUpdates("MapABCNetwork", 20000, 500, locListener);
			 }
		 }
		
		
		//EULA confirmation ------------------------------------------------------------------
				
		android.app.AlertDialog.Builder builder = 
			new android.app.AlertDialog.Builder(this);
				

		builder.setTitle(ResourceTranslator.getString(this, "widget_eula_title"));
		builder.setCancelable(true);
		builder.setMessage(ResourceTranslator.getString(this, "widget_eula"));

		builder.setNegativeButton(
				ResourceTranslator.getString(this, "decline"), 
				new android.content.DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						declineEula();
						
					}
				});
		builder.setPositiveButton(
				ResourceTranslator.getString(this, "accept"), 
				new android.content.DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						acceptEula();
						
					}
				});

		builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				declineEula();
				
			}
		});
		
		// swallow the search key while the dialog is shown
		builder.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
			
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes only the search key; every other key keeps its normal
				// handling.
				return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
			}
		});

		// show it
		builder.show();
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Finishes without setting a result, so the RESULT_CANCELED set in onCreate stands.
	 */
	private void declineEula(){
		eulaAccepted = Utilities.NO;
		finish();
	}
	
	private void acceptEula(){
		eulaAccepted = Utilities.YES;
	}
	
	/**
	 * Also the fallback of okButtonPressed when nothing is selected; the result stays
	 * RESULT_CANCELED.
	 */
	protected void cancelButtonPressed() {
		ValtevoActivity.closeAllActivities();
		stopServiceClient();
		finish();
	}

	protected void okButtonPressed() {
		
		ValtevoActivity.closeAllActivities();
		
		// Covers the initial Long.MIN_VALUE as well as any other negative ID.
		if( currentlyCheckedID < 0 ){
			cancelButtonPressed();
		}
		else {
			
			// here we check if this is just a selector activity or widget service
			
			if( broadcastAction != null ){
				Intent broadCast = new Intent(broadcastAction);
				broadCast.putExtra(selectionResultKey, currentlyCheckedID);
				sendBroadcast(broadCast);
				
			}
			else{
				// Shows the please-wait view at once. The Executor, which does the real save, runs
				// 10 ms later on this thread's looper, after finish() has already been called
				// below.
				updateWidget();
				
				Handler handler = new Handler();
				handler.postDelayed(new Executor(this, widgetID, currentlyCheckedID, currentlyCheckedIconUrl), 10);
				
							
				// The result intent carries the widget ID, as the app widget host expects from a
				// configuration activity.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				setResult(RESULT_OK, resultValue);
			}
			
			
			stopServiceClient();
			
			finish();			
		}
	}
	
	
	/**
	 * Runs stopService on a new thread so the UI thread never blocks. The "widget_config" tag
	 * matches the WidgetServiceConfig passed to startService in waitForMaindeck. It is called from
	 * cancel, OK, onPause and onDestroy.
	 */
	private void stopServiceClient(){
		new Thread(new Runnable() {
			public void run() {
				// release the service client started by this screen
				ValtevoService.stopService(false, "widget_config");				
			}
		}).start();
	}
	
	/**
	 * If the factory returns null, the widget is left as it is.
	 */
	private void updateWidget(){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);			
		RemoteViews	update = WidgetViewFactory.buildPleaseWaitView(this);
		if( update != null){
			appWidgetManager.updateAppWidget(widgetID, update);
		}
	}
		
	@Override
	protected void onResume() {
		
		// Lookup order: first the own extra, then EXTRA_APPWIDGET_ID. If the bundle lacks that key
		// the ID becomes 0; with no extras at all it stays Integer.MIN_VALUE.
		widgetID = getIntent().getIntExtra(EXTRA_KEY_WIDGET_ID, Integer.MIN_VALUE);
		
		if( widgetID == Integer.MIN_VALUE ){
			Bundle extras = getIntent().getExtras();
			if( extras != null ){
				widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			}
		}
		
		
		// Preselects the service already stored for this widget; the icon URL falls back to an
		// empty string when no config is stored.
		currentlyCheckedID = WidgetPersistentData.getServiceIDtoWidgetID(this, widgetID);
		
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(this, widgetID);
		
		currentlyCheckedIconUrl = widgetConfig == null ? "" : widgetConfig.getServiceIconUrl();
				
		
		setTitle(ResourceTranslator.getString(this, "choose_widget_channel"));
		
		
		// Added here and removed in onPause, so handleNewService and handleServiceDeleted only
		// arrive while the screen is resumed.
		PushPluginController.instance().addServiceListener(this);
		
		
		// Every resume starts again from an empty list holding only the loading row. The rebuild
		// runs on a worker thread because waitForMaindeck sleeps between trials.
		listView.clearSynched();
		loadingRow.reset(this); 
		
		listView.addRow(loadingRow);
		
		
		new Thread(new Runnable() {
			
			public void run() {
				repopulateServiceList();				
			}
		}).start();
		
		
		super.onResume();
		
		
		FrameLayout spacer = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		spacer.invalidate();
	}

	@Override
	protected void onPause() {
		PushPluginController.instance().removeServiceListener(this);	
		super.onPause();
		
		stopServiceClient();
	}
	
	
	/**
	 * Runs on the worker thread started in onResume; all list changes are posted to the UI thread.
	 */
	protected void repopulateServiceList(){
		
		Log.d("Valtevo", "[WidgetConfigScreen] repopulating...");
		
		boolean gotMaindeck = waitForMaindeck();
		
		Log.d("Valtevo", "[WidgetConfigScreen] stopped waiting for deck. Got a deck: " + gotMaindeck);
		

		if( ! gotMaindeck ){
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) showCouldntLoadDeckMessage();				
				}
			});
		}
		else
		{
			runOnUiThread(new ReplaceAgent());
		}
		
	}
	
	
	/**
	 * Services with children are treated as containers and only their leaves are considered, at
	 * any depth. Each leaf must pass widgetAble and must not already have a row with the same ID.
	 * Services named "Local Wall" are skipped.
	 */
	private void addSuitableChildServices(IService[] services ){
		for (IService currentService : services) {
			
			
			IService[] childServices = currentService.getChildServices();
			if( childServices != null && childServices.length > 0){
				addSuitableChildServices(childServices);
			}
			else if( widgetAble(currentService)){
					
				final ServiceRow nuRow = new ServiceRow(this, radioOff, radioOffFocus, radioOn, radioOnFocus, currentService, listView);
				nuRow.setCheckedRequestListener(WidgetConfigScreen.this);
				
				// The row matching the stored selection starts checked and becomes lastChecked, so
				// the next click unchecks it.
				if( currentService.getID() == currentlyCheckedID )
				{
					nuRow.setChecked(true);
					lastChecked = nuRow;
				}
			
				
				ServiceRow foundRow = findRow(nuRow.getService());
				
				if( foundRow == null && ! ( nuRow.getService().getName().equals("Local Wall")) ){
					listView.addRow(nuRow);
				}
				
			}
		}
	}
	
	/**
	 * Failure path after all deck trials: swaps the loading row for an empty-list message and
	 * shows a long toast.
	 */
	protected void showCouldntLoadDeckMessage() {
		listView.setEmptyMessage(ResourceTranslator.getString(this, "no_channels_found"));
		listView.removeRow(loadingRow);
		
		Toast.makeText(this, ResourceTranslator.getString(this, "error_connection_problem"), Toast.LENGTH_LONG).show();		
	}

	/**
	 * Service types 0, 5 and 6 are rejected; every other type can be offered for a widget.
	 */
	private boolean widgetAble(IService s){
		byte serviceType = s.getServiceType();
		return serviceType != 0 &&
				serviceType != 5 &&
				serviceType != 6;
	}


	
	@Override
	protected void onDestroy() {
		// onDestroy releases the list and the loading row, then the service client, and stops the
		// location proxy's updates only if onCreate created it.
		listView.cleanUp();
		loadingRow.cleanUp();
		
		stopServiceClient();
		
		if( locMgrProxy != null ){
			locMgrProxy.removeUpdates(locListener);
		}
		
		super.onDestroy();
	}

	/**
	 * With 6 trials and a 2000 ms sleep after each failure, a deck that never arrives costs about
	 * 12 s of sleeping, plus the time spent in waitForCompleteMainDeck.
	 */
	private static final int MAX_DECK_WAIT_TRIALS = 6;
	private static final long RETRIAL_DELAY = 2000;
	
	private boolean waitForMaindeck(){
		// The minimal awake state asked for is 0 while the screen is on and 2 while it is off,
		// checked each time the service calls this method.
		ValtevoService.startService(this, new WidgetServiceConfig("widget_config"){
			@Override
			public byte getMinimalAwakeState() {
				return (byte) (ScreenOnOffReceiver.isScreenOn() 
						? 0
						: 2);
			}
		});
		
		
		WidgetBlocker widgetBlocker= new WidgetBlocker();
		
		boolean gotMaindeck = false;
		
		Log.i("Valtevo Widget Service", "[WidgetConfigScreen] Wait for maindeck...");
		
		for( int trial = 0; trial < MAX_DECK_WAIT_TRIALS; ++trial ){
			gotMaindeck = widgetBlocker.waitForCompleteMainDeck();
			
			if(  gotMaindeck )
				break;
		
			// Logged only for failed trials; a success leaves the loop before logging or sleeping.
			Log.i("Valtevo Widget Service", "[WidgetConfigScreen] trial " + trial + "... DONE! Got a deck: " + gotMaindeck);
			
			// wait some 2 seconds and try again
			try {
				// An interrupt only cuts the pause short; the loop still runs its remaining
				// trials.
				Thread.sleep(RETRIAL_DELAY);
			} catch (InterruptedException e) {}
		}
		
		return gotMaindeck;
	}
	
	
		
	/**
	 * Called by a ServiceRow when the user picks it. The ID and icon URL are stored here and read
	 * by okButtonPressed.
	 */
	public void handleCheckedRequested(ServiceRow checked) {
		if( lastChecked != null )
			lastChecked.setChecked(false);
		checked.setChecked(true);
		
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.playSoundEffect(AudioManager.FX_KEY_CLICK); 
		
		lastChecked = checked;
		currentlyCheckedID = checked.getService().getID();
		currentlyCheckedIconUrl = checked.getService().getIconUrl();
	}

	
	/**
	 * Runs on the UI thread once the deck is ready, and does nothing once the screen is finishing.
	 * It clears all rows, including any that ServiceAdder added while waiting, and rebuilds them
	 * from a copy of the controller's services.
	 */
	private class ReplaceAgent implements Runnable {

		
		public void run() {
			if (isFinishing()) return;
			listView.clearSynched();
			listView.removeRow(loadingRow);
			
			IService[] services = PushPluginController.instance().getServicesCopy();	
			
			addSuitableChildServices(services);					
		}
	}
	
	/**
	 * Static and built only from values copied when OK was pressed, so it does not rely on the
	 * activity's fields after finish().
	 */
	private static class Executor implements Runnable{
		
		private final Context context;
		private final int widgetID;
		private final long currentlyCheckedID;
		private final String currentlyCheckedIconUrl;
		
		
		public Executor(Context context, int widgetID, long currentlyCheckedID, String currentlyCheckedIconUrl){
			this.context = context; 
			this.widgetID = widgetID;
			this.currentlyCheckedID = currentlyCheckedID;
			this.currentlyCheckedIconUrl = currentlyCheckedIconUrl;
		}
		
		public void run() {
			// A widget with no stored config gets a new WidgetConfig for its ID.
			WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(context, widgetID);
			if( widgetConfig == null )
				widgetConfig = new WidgetConfig(widgetID);
						
			// start again from the first event, over the please-wait view
			widgetConfig.setCurrentEventIndex(0);
			widgetConfig.clearLastUpdate();

			
			long oldID = widgetConfig.getServiceID();
			
			// When the widget switches service, the old service's awake locks are cleared with
			// flag 16; if the old ID no longer resolves to a service, nothing is cleared.
			if( oldID != currentlyCheckedID ){
				IPluginController ppc = PushPluginController.instance();
				IService oldService = ppc.getServiceToId(oldID);
				
				if( oldService != null ){
					ppc.clearAwakeLocks(oldService, (byte) 16);
				}
			}
			
			widgetConfig.setServiceID(currentlyCheckedID);
			widgetConfig.setServiceIconUrl(currentlyCheckedIconUrl);
			// Persists the config first, so the WidgetControlService started next can read the new
			// service ID.
			WidgetPersistentData.setWidgetConfig(context, widgetID, widgetConfig);
			
			Intent updateIntent = new Intent(context, WidgetControlService.class);
			context.startService(updateIntent);
			
		}
		
	}

	
	
	/**
	 * Changes to existing services do not touch the list.
	 */
	public void handleServiceChanged(IService changedService) {
	}

	/**
	 * May be called off the UI thread, so the row is added through runOnUiThread; services that
	 * fail widgetAble are dropped at once.
	 */
	public void handleNewService(IService newService) {
		
		if( ! widgetAble(newService) )
			return;
		
		runOnUiThread(new ServiceAdder(newService));
		
	}
	
	private class ServiceAdder implements Runnable {
		private final IService newService;  
		
		public ServiceAdder(IService newService){ this.newService = newService; }
		
		
		/**
		 * Skips services that already have a row. Otherwise it adds a new unchecked row and
		 * removes the loading row, because the list is no longer empty.
		 */
		public void run() {
			
			
			if( ! ( findRow(newService) == null ) )
				return;
			
			ServiceRow nuRow = new ServiceRow(WidgetConfigScreen.this, radioOff, radioOffFocus, radioOn, radioOnFocus, newService, listView);
			nuRow.setCheckedRequestListener(WidgetConfigScreen.this);
			
			
			listView.removeRow(loadingRow);
			
			
			ServiceRow foundRow = findRow(nuRow.getService());
			
			if( foundRow == null && ! ( nuRow.getService().getName().equals("Local Wall")) ){
				listView.addRow(nuRow);		
			}
			
		}
	}
	
	
	/**
	 * Row removal is posted to the UI thread and does nothing if no row has that service's ID.
	 */
	public void handleServiceDeleted(IService deletedService) {
		runOnUiThread(new ServiceDeleter(deletedService));
	}
	
	

	private class ServiceDeleter implements Runnable {			
		private final IService deletedService;
		public ServiceDeleter(IService deletedService){
			this.deletedService = deletedService;
		}
		
		public void run() {
			ServiceRow deletedRow = findRow(deletedService);
			if(deletedRow != null){
				listView.removeRow(deletedRow);
			}
		}
	}


	

	/**
	 * A linear scan that matches rows by service ID, not by identity. Rows that are not
	 * ServiceRows, such as the loading row, are ignored.
	 */
	protected ServiceRow findRow(IService s){
		IDynamicListRow[] rows = listView.getRows();
		
		for (int i = 0, length = rows.length; i < length; i++) {
			if( rows[i] instanceof ServiceRow
					&& ((ServiceRow)rows[i]).getService().getID() == s.getID() )
			{
				return (ServiceRow)rows[i];				
			}
		}
		
		return null;
	}

	/**
	 * Replacements are ignored; the row keeps the old service object.
	 */
	public void handleServiceReplaced(IService oldService,
			IService replacement) {
	}


	// feeds received locations to the plugin
	private static final LocationListener locListener = new LocationListener() {

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {
			if (location != null) {
				PushPluginController.instance()
						.feedRealPosition(
								Double.isNaN(location.getLatitude()) ? 0.0  : location.getLatitude(), 
								Double.isNaN(location.getLongitude()) ? 0.0  : location.getLongitude(), 
								Double.isNaN(location.getAltitude()) ? 0.0f :  (float) location.getAltitude(), 
								location.hasAccuracy() ? (int) location.getAccuracy() : 1000  
								);
			}
		}
	};


}
