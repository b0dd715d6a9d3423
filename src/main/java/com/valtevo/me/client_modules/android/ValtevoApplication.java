/*
 * Keeps the app context, the app name and the last known position in static fields, so other code
 * can read them without a Context. It also turns cell-based positioning through the MapABC proxy
 * on and off. enableCellIDLocation registers the shared listener. Each fix is then cached, and is
 * passed to PushPluginController only while Android knows no GPS or network fix. exit removes the
 * listener and clears the cache. resetCoreStrings copies the locale codes into DefaultOptions and
 * loads the numbered UI strings into StringProvider. Both static entry points read appContext, so
 * they must run after onCreate.
 */
package com.valtevo.me.client_modules.android;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.mapabc.mapapi.LocationManagerProxy;

public class ValtevoApplication extends Application {
	/**
	 * Set only in onCreate. Every static method that dereferences it depends on the Application
	 * having been created first.
	 */
	private static Context appContext;
	private static String appName;

	private static LocationManagerProxy locMgrProxy;
	private static TelephonyManager telMgr;

	/**
	 * True means locListener is registered with locMgrProxy. exit uses it to decide whether to
	 * unregister, and enableCellIDLocation uses it to avoid registering twice.
	 */
	private static boolean enableCellId = false;
	/**
	 * The last fix, written by the listener or by setCurrentLocation. Only exit resets it to null.
	 */
	private static Location curLocation = null;
	private static LocationManager locationManager = null;
	@Override
    public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

	public static boolean getCellEnabled() {
		return enableCellId;
	}

	public static void setCellEnabled(boolean enabled) {
		enableCellId = enabled;
	}

	/**
	 * Resetting the flag lets a later enableCellIDLocation register again from scratch.
	 */
	public static void exit() {

		if(enableCellId) {
			Log.d("valtevo", "remove cell id location");
			locMgrProxy.removeUpdates(locListener);
			enableCellId = false;
		}

		curLocation = null;
	}
	
	/**
	 * Returns true at once if already enabled. Registration needs a ready SIM. Otherwise the SIM
	 * state is logged and false is returned with no fields changed beyond telMgr, so the call can
	 * be retried.
	 */
	public static boolean enableCellIDLocation() {
        Log.d("valtevo", String.format("enter cell id location:%s", enableCellId));

		if(enableCellId) {
			return true;
		}

		telMgr = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);

		if(telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
			locMgrProxy = new LocationManagerProxy(appContext, PluginOptions.MAP_API_KEY);
            // The listener reads the GPS and network last-known fixes from this manager. It is
            // assigned before requestLocationUpdates, so the first callback finds it set.
            locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
			locMgrProxy.getLastKnownLocation("MapABCNetwork");

			locMgrProxy.requestLocationUpdates(
					"MapABCNetwork", 20000, 500, locListener);

			enableCellId = true;
			return true;
		} else {
			Log.d("valtevo", String.format("CellIDLocation failed, sim state is:%d", telMgr.getSimState()));
		}

		return false;
	}

	/**
	 * A single static instance is used, so the object passed to removeUpdates in exit is the same
	 * one that was registered.
	 */
	private static final LocationListener locListener = new LocationListener()  {

		public void onLocationChanged(Location location) {
			if (location != null) {
                curLocation = location;
                Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                Location net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // feed the cell position only while no GPS or network fix is known
                if ((gps_loc == null) && (net_loc == null)) {
                    Log.d("valtevo", "cell location success");
                    // NaN coordinates are replaced by 0, and a fix without accuracy is fed as
                    // 1000. For example, a fix with no accuracy and a NaN altitude is fed with
                    // altitude 0 and accuracy 1000.
                    PushPluginController.instance().feedRealPosition(Double.isNaN(location.getLatitude()) ? 0.0 : location.getLatitude(),
                            Double.isNaN(location.getLongitude()) ? 0.0f : location.getLongitude(),
                            Double.isNaN(location.getAltitude()) ? 0.0f : (float) location.getAltitude(),
                            location.hasAccuracy() ? (int) location.getAccuracy() : 1000);
                }
			}
		}

		public void onProviderDisabled(String provider) {
			// Required by the interface
			// (Does nothing in this case)
		}

		public void onProviderEnabled(String provider) {
			// Required by the interface
			// (Does nothing in this case)
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Required by the interface
			// (Does nothing in this case)
		}
	};

	/**
	 * Null before the first fix, and again after exit.
	 */
	public static Location getCurrentLocation() {
		return curLocation;
	}

	public static void setCurrentLocation(Location loc) {
		// A null argument is ignored, so callers can only replace the cached fix, never clear it.
		if(loc != null)
			curLocation = loc;
	}

	/**
	 * The order matters. The language and country codes are stored first, then recomputeUrls runs
	 * so the default URLs use the new codes, and only then are the strings reloaded.
	 */
	public static void resetCoreStrings() {
		DefaultOptions.LANGUAGE_CODE = AndroidLocalizationHandler.getLanguageCode();
		DefaultOptions.COUNTRY_CODE = AndroidLocalizationHandler.getCountryCode();

		// notify StringProvider to recompute the default URLs
		((StringProvider)StringProvider.instance()).recomputeUrls();

		// Each short id is its own key, so the order of the calls below does not matter (21 is set
		// before 20). Ids 1 to 26 are all filled.
		StringProvider.instance().setString((short) 1, ResourceTranslator.getString(appContext, "enter_chat"));
		StringProvider.instance().setString((short) 2, ResourceTranslator.getString(appContext, "show_details"));
		StringProvider.instance().setString((short) 3, ResourceTranslator.getString(appContext, "call"));
		StringProvider.instance().setString((short) 4, ResourceTranslator.getString(appContext, "send_sms"));
		StringProvider.instance().setString((short) 5, ResourceTranslator.getString(appContext, "show_on_map"));
		StringProvider.instance().setString((short) 6, ResourceTranslator.getString(appContext, "send_event"));
		StringProvider.instance().setString((short) 7, ResourceTranslator.getString(appContext, "meter"));
		StringProvider.instance().setString((short) 8, ResourceTranslator.getString(appContext, "kilometer"));
		StringProvider.instance().setString((short) 9, ResourceTranslator.getString(appContext, "feet"));
		StringProvider.instance().setString((short) 10, ResourceTranslator.getString(appContext, "yard"));
		StringProvider.instance().setString((short) 11, ResourceTranslator.getString(appContext, "miles"));
		StringProvider.instance().setString((short) 12, ResourceTranslator.getString(appContext, "within"));
		StringProvider.instance().setString((short) 13, ResourceTranslator.getString(appContext, "closer_than"));
		StringProvider.instance().setString((short) 14, ResourceTranslator.getString(appContext, "init_pre_position"));
		StringProvider.instance().setString((short) 15, ResourceTranslator.getString(appContext, "init_pre_credentials"));
        // The app name is formatted into this string and into id 25, so setAppName must be called
        // before this method.
        StringProvider.instance().setString((short) 16, String.format(ResourceTranslator.getString(appContext, "init_pre_dashboard"),getAppName()));
		StringProvider.instance().setString((short) 17, ResourceTranslator.getString(appContext, "init_pre_content"));
		StringProvider.instance().setString((short) 18, ResourceTranslator.getString(appContext, "offline"));
		StringProvider.instance().setString((short) 19, ResourceTranslator.getString(appContext, "categories"));
		StringProvider.instance().setString((short) 21, ResourceTranslator.getString(appContext, "here_colon"));
		StringProvider.instance().setString((short) 20, ResourceTranslator.getString(appContext, "my_channels"));
		StringProvider.instance().setString((short) 22, ResourceTranslator.getString(appContext, "server_overload"));
		StringProvider.instance().setString((short) 23, ResourceTranslator.getString(appContext, "email_subject_prefix"));
		StringProvider.instance().setString((short) 24, ResourceTranslator.getString(appContext, "email_text_pre_content"));
		StringProvider.instance().setString((short) 25, String.format(ResourceTranslator.getString(appContext, "email_text_post_content"),getAppName(),DefaultOptions.BRAND_LINK_URL));
		StringProvider.instance().setString((short) 26, ResourceTranslator.getString(appContext, "favorites"));
	}
}
