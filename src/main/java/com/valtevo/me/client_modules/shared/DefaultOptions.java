/*
 * Holds the client's build numbers, host name parts, feature switches, timing values and size
 * limits as static fields read throughout the client. Fields marked final are fixed; the rest are
 * public statics that other code can overwrite while running. BUILD_NUMBER_GUI, for example, stays
 * "?" until something sets it. The private constructor keeps the class from being instantiated, so
 * only its static members are used.
 */
package com.valtevo.me.client_modules.shared;

public class DefaultOptions {
	private DefaultOptions() {
		// not instantiate-able for Utility classes
	}
	
	/**
	 * The version numbers of the core and the GUI build.
	 */
	public static final int BUILD_NUMBER_CORE = 462;
	/**
	 * Unlike BUILD_NUMBER_CORE it is not final; InfoCollector prints the two as core/gui, giving
	 * 462/? while this default is still in place.
	 */
	public static String BUILD_NUMBER_GUI = "?";
	
	
	// host names
	public static final String URL_WWW = "ww";
	
	public static final String URL_GRAFFITI = "gr";
	
	public static final String URL_DOWNLOAD = "dl";
	
	public static final String URL_LOOKUP = "lu";
	
	public static final String URL_MIDDLE_WARE = "mw";
	
	public static final String URL_SHOP = "st";
	
	/** subdomain of the application */
	public static final String URL_APPLICATION = "aq"; 
	
	public static final boolean ADD_FACEBOOK_BLOCK = true;
	
	/** connectivity check period in ms */
	public static final int CONNECTIVITY_CHECK_PERIODICITY = 5000;
	
	/** connectivity timeout in ms */
	public static final int CONNECTIVITY_TIMEOUT = 30000;
	
	public static final String SKYHOOK_REALM = "vendor.example";
	
	public static final String SKYHOOK_USERNAME = "YOUR_SKYHOOK_USERNAME";
		
	public static boolean USE_CLIENT_METADATA = true;
	
	/** use JSONObject nonces? */
	public static boolean JSON_NONCE = true;
	
	/** use https for HTTP requests? */
	public static boolean USE_HTTPS = true;
	
	public static boolean PARA_CHANNEL_RECENTLY_ACTIVATED = false;
	public static boolean PARA_CHANNEL_RECENTLY_SHOW_ON_MAINDECK = false;
	public static boolean PARA_CHANNEL_HISTORY_ACTIVATED = true;
	/**
	 * Array fields are shared objects: writing an element changes it for every reader at once,
	 * while assigning a new array to the field affects only later reads of the field.
	 */
	public static byte[] PARA_CHANNEL_RECENTLY_INITIAL_SORTING_PRIORITIES = new byte[] {-2, -1};
	public static int PARA_CHANNEL_RECENTLY_MAX_SIZE = 40;
	public static boolean PARA_CHANNEL_RECENTLY_ADAPT_EVENT_PICTURE = true;
	

	/** locks that keep channels on the main deck. */
	public static byte[] PARA_CHANNEL_KEEP_LOCKS = new byte[] {1};
	public static byte[] PARA_CHANNEL_KEEP_INITIAL_SORTING_PRIORITIES = new byte[] {-2, -1};
	public static boolean PARA_CHANNEL_KEEP_SHOW_ON_MAINDECK = false;
	
	/**
	 * Separate from BUILD_NUMBER_CORE (462) and, unlike that number, not final.
	 */
	public static int VERSION = 300;
	
	/** targeted server port the lookup is using. */
	public static int LOOKUP_PORT = 443;

	/**
	 * Empty by default, as a zero-length array rather than null, so a loop over it simply runs
	 * zero times.
	 */
	public static long[] UPDATE_SUBSCRIPTIONS = new long[0];
	
	
	
	/**  Used for host name/URL determination: the branding-ID lets the server distinguish between brands. */
	public static String BRANDING = "valtevo";
	/** Google Analytics Tracking ID */
	public static String TRACKING_TAG = "";
	
	/** usable String for the current product. */
	public static String BRAND_NAME = "Vendor";
	
	/** The home page URL of the current product.  */
	public static String BRAND_LINK_URL = "http://www.vendor.example/";

	/** The Street View availability check; the coordinates "lat,lon" are appended. */
	public static String STREETVIEW_URL = "http://maps.google.com/cbk?output=xml&ll=";

	/** This domain is used as a suffix for internal addressing. */
	public static String BRAND_DOMAIN = ".vendor.example";
	
	/** name/token to identify the Facebook app ids to be fetched from the server. see also {@link #BRAND_FB_APP_ID}. */ 	
	public static String APP_ID_DISTINGUISHER = BRANDING;
	
	/** Facebook app id of the current branding. */
	public static String BRAND_FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	

	/** the first part of the default package name. NOT NULL and terminated with "." */
	public static String PACKAGE_NAME = "com.valtevo.me.client_modules.";


	/** the time in ms until the missing location warning is displayed. */
	public static int TIME_TO_SHOW_MISSING_LOCATION_WARNING = 10000;

	/**
	 * 20000 ms is 20 s; like the 10 s location value above, all these warning delays are in
	 * milliseconds.
	 */
	public static int TIME_TO_SHOW_MISSING_HTTP_CONNECTION_WARNING = 20000;
	/**
	 * 15000 ms is 15 s.
	 */
	public static int TIME_TO_SHOW_MISSING_TRAX_CONNECTION_WARNING = 15000;

	
	/** The inactivity-phases in which the GPS-controller slows down. */
	public static int[] SLEEP_MODE_DELAYS = new int[]{1100, 1000*60*2, 1000*60*5};
	/**
	 * Each of the sleeping and no-GPS lists holds one element, 2, which this two-element list also
	 * contains.
	 */
	public static byte[] POSITIONING_PRIORITIES_NON_SLEEPING = new byte[]{0, 2};
	public static byte[] POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS = new byte[]{2};
	public static byte[] POSITIONING_PRIORITIES_SLEEPING = new byte[]{2};
	

	/** Maximum size of Bitmap binary data */
	public static int PICTURE_MAX_BYTES = 256000;
		
	/** max. width default for resampling pictures */
	public static int PIC_DEFAULT_MAX_WIDTH = 1280;

	/** max. height default for resampling pictures */
	public static int PIC_DEFAULT_MAX_HEIGHT = 1280;


	/** channels start as inactive after fresh start? */
	public static boolean CHANNELS_START_AS_INACTIVE = false;
	
	/** how many channels shall be pulled in one request when annotating */
	public static int ANNOTATION_CHUNK_SIZE = 25;
	
	/** Store-transition: shall the all list be kept after getting it? */
	public static boolean STORE_SHOP_ALL_LIST = false;
	
	/** sort store channels lexicographically? */
	public static boolean USE_LEXICOGRAPHIC_SHOP_CHANNEL_SORTING = false;
	
	/** is one of the deck pages reserved for a placeholder channel? */
	public static boolean SHOP_INSERT_PLACEHOLDER = true;

	/** if set to true, channel service icons are pre-loaded. */
	public static boolean PRELOAD_SERVICE_ICONS = true;
	
	/** size of the all list request sent to the server. */
	public static int SHOP_ALL_LIST_REQUEST_SIZE = 25;
	
	/** activate the facebook module? */
	public static boolean ACTIVATE_FACEBOOK_MODULE = true;

	/** enable check-in feature on client side. */
	public static boolean ACTIVATE_CHECKINS = true;
	
	public static boolean ACTIVATE_FRIENDS_CHECKINS_CHANNEL = true;
	
	/** URL-encode access tokens before putting them into the middleware HTTP query. */ 
	public static boolean URL_ENCODE_ACCESS_TOKEN = false;

	/** the Facebook Graph API's address, which FacebookConnectionTestJob asks for "/me" */
	public static String FACEBOOK_GRAPH_URL = "https://graph.facebook.com";

	/** the Facebook login page that FacebookLoginDialog shows in a WebView */
	public static String FACEBOOK_OAUTH_URL = "https://www.facebook.com/dialog/oauth";
	
	/** the maximum distance in meters between the position and a place to check in at. */
	public static double MAX_CHECKIN_DISTANCE = 2500;
	
	/** Should a fake position (distance = 0) be used when checking-in instead of the real position? */
	public static boolean USE_FAKE_POSITION_FOR_CHECKIN = false;

	/** the invalidation distance for the shop contents in meters. */
	public static final float SHOP_INVALIDATE_DISTANCE = 25000f;


	/** Count the life pointers of listeners? */
	public static final boolean DEBUG_COUNT_LISTENERS = false;

	/** time in ms before a favorite is allowed to be removed again */
	public static final int REMOVE_FAVORITE_DELAY = 2000;
	
	/** how many elements are kept in the queues */
	public static final int QUEUES_SIZE = 1500;

	/** Application-internal analytics tracking. */
	public static boolean ACTIVATE_ANALYTICS = true;
	
	/** the server tier (p=production, d=development) used as subdomain */
	public static String URL_SERVER_TIER = "p";
	/** the release part of the server host name */
	public static String URL_RELEASE = "r6";	

	/** the server tier (p=production, d=development) used as subdomain for the wall */
	public static String URL_SERVER_TIER_WALL = "p";
	/** the release part of the wall server host name */
	public static String URL_RELEASE_WALL = "r6";	
	/** tells the wall whether to use http or https */
	public static boolean WALL_HTTPS = true;

	/**
	 * When set (e.g. "http://127.0.0.1:8765"), every server URL of StringProvider is built on this
	 * one base instead of the hosts above: the middleware paths at its root, the wall under "/ug/",
	 * the update check at "/v/current", the lookup host as the base itself.
	 */
	public static String SERVER_BASE_OVERRIDE = null;

	/** the update check's address (URL key 6) when no SERVER_BASE_OVERRIDE is set */
	public static String UPDATE_URL = "http://version.updates.example/v/current";
	
	/**
	 * Appended unchanged as the language query parameter in ChannelAnnotator's metadata requests.
	 */
	public static String LANGUAGE_CODE = "en";
	public static String COUNTRY_CODE = "us";
	
	public static boolean USE_METRIC_SYSTEM = false;


}
