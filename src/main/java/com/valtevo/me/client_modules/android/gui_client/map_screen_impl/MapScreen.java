/*
 * Hosts the map screen as a mapabc MapActivity, handing nearly every lifecycle, menu, key and
 * dialog callback to a shared BasicMapScreen and, acting as its factory, supplying
 * AutoNaviMapViewWrapper views. It adds its own map-mode menu item and dialog, whose choice is
 * kept in a static field and reapplied to the wrapper on each resume. While resumed and when the
 * GPS profile is above 1, it also listens for GPS fixes itself and pushes them into BasicMapScreen
 * as Coord updates; listening stops in onPause and onDestroy. onCreate must run first, since later
 * callbacks dereference basicScreen and locationManager.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapViewFactory;
import com.valtevo.me.client_modules.android.gui_client.settings.GPSControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.trax.shared.shape.Coord;
import com.mapabc.mapapi.LocationManagerProxy;
import com.mapabc.mapapi.MapActivity;

/**
 * The Class MapScreen wraps the AutoNavi SDK to feed
 * the BasicMapScreen.
 * 
 * @see BasicMapScreen
 */
public class MapScreen extends MapActivity implements IMapViewFactory, LocationListener {

	/**
	 * Index into the map-mode dialog list, 0 for normal and 1 for traffic; static, so it is shared
	 * by all instances, though onCreate resets it.
	 */
	private static int currentMapMode = 0;
	private static final int MAP_MODE_DIALOG_ID = 11;

	protected BasicMapScreen basicScreen;

	private static final int LOCATION_UPDATE_MIN_DISTANCE = 25;
	/**
	 * 25 × 300 gives 7,500 ms as the minimum time between GPS updates, paired with a minimum
	 * movement of 25 meters.
	 */
	private static final int LOCATION_UPDATE_MIN_TIME = LOCATION_UPDATE_MIN_DISTANCE * 300;

	private LocationManager locationManager = null;
	@SuppressWarnings("deprecation")
	private LocationManagerProxy locMgrProxy = null;
	private TelephonyManager telMgr = null;
	/* (non-Javadoc)
	 * @see com.mapabc.mapapi.MapActivity#onCreate(android.os.Bundle)
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation, so a recreated activity starts in normal mode even though the
        // field is static.
        currentMapMode = 0;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        basicScreen = new BasicMapScreen();
        // Passes this activity both as context and as IMapViewFactory, so BasicMapScreen gets its
        // AutoNaviMapViewWrapper through createMapView.
        basicScreen.onCreate(this, this, savedInstanceState);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
	    // Lets BasicMapScreen carry its own state across a configuration-driven restart.
	    return basicScreen.onRetainNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Added before delegating, so the map-mode item comes first; BasicMapScreen's return value
	    // decides whether the menu is shown.
	    MenuItem changeMapMode = menu.add(ResourceTranslator.getString(this, "map_mode"));
	    changeMapMode.setIcon(android.R.drawable.ic_menu_mapmode);
	    changeMapMode.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	            changeMapModeClicked();
	            return true;
	        }
	    });
	    return basicScreen.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    return basicScreen.onPrepareOptionsMenu(menu);
	}

	/**
	 * On change map mode clicked.
	 */
	protected void changeMapModeClicked() {
	    // Uses the activity-managed dialog mechanism, so onCreateDialog builds the dialog once per
	    // ID and later calls reuse it.
	    showDialog(MAP_MODE_DIALOG_ID);

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // BasicMapScreen sees the result before the base activity does.
	    basicScreen.onActivityResult(requestCode, resultCode, data);
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog ret = null;
	    if (id == MAP_MODE_DIALOG_ID) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        final String[] modes = (PluginOptions.ADD_TRAFFIC_OPTION_ON_MAP_SCREENS) ? new String[] {
	            ResourceTranslator.getString(this, "map_mode_normal"),
	            ResourceTranslator.getString(this, "map_mode_traffic") } :

	            new String[] {
	            ResourceTranslator.getString(this, "map_mode_normal")
	        };
	        // Preselects the stored mode; choosing an entry applies it and closes the dialog at
	        // once.
	        builder.setSingleChoiceItems(modes, MapScreen.currentMapMode,
	                new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	changeCurrentMapMode(which);
	            	dialog.dismiss();
	            }
	        });
	        builder.setCancelable(true);
	        builder.setTitle(ResourceTranslator.getString(this, "map_mode"));
	        ret = builder.create();
	    } else {
	        // Other IDs belong to BasicMapScreen; when it returns null, a generic message dialog
	        // is built so showDialog always receives a dialog.
	        ret = basicScreen.onCreateDialog(id);
	        if (ret == null) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setMessage("Something went wrong (uncritically) >.< \nPlease try again.");
	            ret = builder.create();
	        }
	    }
	    return ret;
	}

	private void changeCurrentMapMode(int which) {
		// The cast relies on BasicMapScreen's view having come from createMapView; while no view
		// exists, the mode is neither applied nor stored.
		AutoNaviMapViewWrapper mapView = (AutoNaviMapViewWrapper)basicScreen.getMapView();
		if (mapView != null) {
			// Only index 1 turns traffic on; 0, 2 and any other value turn both traffic and
			// satellite off.
			switch(which) {
			case 1:
				mapView.setTraffic(true);
				mapView.setSatellite(false);
				break;
			case 2:
				mapView.setSatellite(false);
				mapView.setTraffic(false);
				
				break;
			default:
				mapView.setSatellite(false);
				mapView.setTraffic(false);
			}
			// Stored only once applied to a view, so onResume can reapply it later.
			currentMapMode = which;
		}
	}

	/* (non-Javadoc)
	 * @see com.mapabc.mapapi.MapActivity#onResume()
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    // GPS updates are requested only for profiles above 1; removing updates in onPause is
	    // harmless when none were requested.
	    if (GPSControl.instance().getCurrentProfile(this) > 1) {
	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
	    }
	    basicScreen.onResume(this);
	    // Runs after BasicMapScreen.onResume, so a view that exists by then gets the stored mode.
	    changeCurrentMapMode(currentMapMode);
	}

	/* (non-Javadoc)
	 * @see com.mapabc.mapapi.MapActivity#onPause()
	 */
	@Override
	protected void onPause() {
	    // GPS updates stop before the pause, so fixes do not reach a paused screen.
	    locationManager.removeUpdates(this);
	    super.onPause();
	    basicScreen.onPause(this);
	}

	/* (non-Javadoc)
	 * @see com.mapabc.mapapi.MapActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
	    basicScreen.onDestroy(this);
	    locationManager.removeUpdates(this);
	    super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.mapabc.mapapi.MapActivity#isRouteDisplayed()
	 */
	@Override
	protected boolean isRouteDisplayed() {
	    return false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // BasicMapScreen gets the key first; the activity's default handling runs only if it
	    // declines.
	    return basicScreen.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return basicScreen.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see com.valtevo.me.client_modules.android.gui_client.map_screen.IMapViewFactory#createMapView(android.app.Activity)
	 */
	@Override
	public IMapView createMapView(Activity activity) {
	    return new AutoNaviMapViewWrapper(activity);
	}

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
    public void onLocationChanged(Location location) {
    	// Local copy so the null check and the call use the same reference.
    	BasicMapScreen mapScreenCopy = basicScreen;
    	if (mapScreenCopy != null) {
    		// Altitude is narrowed from double to float for Coord.
    		Coord c = new Coord(location.getLatitude(), location.getLongitude(), (float)location.getAltitude());
    		mapScreenCopy.handlePositionUpdate(c);
    	}
    }

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
    public void onProviderDisabled(String provider) {
    }

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
    public void onProviderEnabled(String provider) {
    }

	/*
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
	 */
	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

	/**
	 * Returns the instance of the currently used BasicMapScreen instance.
	 *
	 * @see BasicMapScreen
	 *
	 * @return the current BasicMapScreen
	 */
	protected BasicMapScreen getBasicMapScreen() {
	    // For subclasses; null until onCreate has run.
	    return basicScreen;
	}
}
