/*
 * Holds the client's UI strings in a short-keyed table and its server endpoints in a byte-keyed
 * table, both built in the single lazily created instance. The constructor fills the strings first
 * and then builds the URLs. recomputeUrls can run again, for example from setPlatformString, and
 * overwrites every slot it builds. Most URLs are assembled from DefaultOptions tier, release and
 * domain pieces plus fixed paths. Later entries extend the base hosts in slots 7 and 8 or the wall
 * path, so those are built first. Lookups check the key range and fall back to "" for strings and
 * null for URLs.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IStringProvider;

/**
 * ValtevoMe-specific implementation of a string provider.
 * Singleton.
 */
public class StringProvider implements IStringProvider {

    /**
     * Created on the first instance() call rather than at class load, so the string and URL setup
     * in the constructor runs at that moment.
     */
    private static StringProvider theInstance;

    public static IStringProvider instance() {
        if (theInstance == null) theInstance = new StringProvider();
        return theInstance;
    }

    /**
     * Empty until setPlatformString stores a value, which that method normalises to end in a
     * slash.
     */
    private String   platformString = "";
    /**
     * The string table.
     */
    private String[] strings; // array has to be initialized in presetStrings()
    /**
     * Fifty slots indexed by the byte key passed to getURL, so valid keys are 0 to 49. Only the
     * indices assigned in recomputeUrls are filled; every other slot stays null.
     */
    private String[] urls = new String[50];

    /**
     * Private, so instance() is the only way to obtain the provider. The string table must exist
     * before any getString or setString call, which this ordering guarantees.
     */
    private StringProvider() {
        presetStrings();
        recomputeUrls();
    }

    private void presetStrings() {
        // Size 28 gives keys 0 to 27. Slot 0 is never assigned, so getString(0) returns null
        // rather than the "" used for out-of-range keys.
        strings = new String[28];
        strings[1] = "Enter chat";
        strings[2] = "Go to website";
        strings[3] = "Call";
        strings[4] = "Send sms";
        strings[5] = "Show on map";
        strings[6] = "Send to a friend";
        strings[7] = "m";
        strings[8] = "km";
        strings[9] = "ft";
        strings[10] = "yd";
        strings[11] = "mi";
        strings[12] = "within";
        // Keys 12 and 13 start with the same text but are separate slots, so setString can replace
        // either one without touching the other.
        strings[13] = "within";
        strings[14] = "Finding your location...";
        strings[15] = "Found your location. Connecting...";
        strings[16] = "Connected to " + DefaultOptions.BRAND_NAME + ". Getting your channels...";
        strings[17] = "Fetching content...";
        strings[18] = "offline";
        strings[19] = "Categories";
        strings[21] = "Here:";
        strings[20] = "My Channels";
        strings[22] = "The servers are currently overloaded. " + "Please try again later!";
        strings[23] = "I recommend: ";
        strings[24] = "Hi,\nI think you should take a look at this:\n\n";
        strings[25] = "\n\n----\nThis message was sent using "
            + DefaultOptions.BRAND_NAME + " ("
            + DefaultOptions.BRAND_LINK_URL + ")";
        strings[26] = "Favorites";
        strings[27] = "Friends";
    }

    /**
     * Updates a string.
     *
     * @param key the identifyer of the string to replace
     * @param replacementString the new string.
     */
    public void setString(short key, String replacementString) {
        // A short key can be negative, so both bounds are checked. For example, key -1 or key 28
        // is logged and ignored, and the table never grows, so only keys 0 to 27 can be replaced.
        // A null replacement is stored as given, and getString then returns null for that key.
        if (key < 0 || key >= strings.length) {
            CoreLog.w("Tried to set invalid key " + key + ". aborted.");
            return;
        }
        strings[key] = replacementString;
    }

    /**
     * Keys outside 0 to 27 yield "", but an in-range slot can still hold null: slot 0, or any slot
     * set to null through setString.
     */
    public String getString(short stringKey) {
        // do a basic healthcheck on the key
        if (stringKey < 0 || stringKey >= strings.length) return "";
        else return strings[stringKey];
    }

    /**
     * Returns null both for keys outside 0 to 49 and for in-range slots that recomputeUrls never
     * fills, so callers must handle null either way.
     */
    public String getURL(final byte urlKey) {
        // do a basic healthcheck on the key
        if (urlKey < 0 || urlKey >= urls.length) return null;
        else return urls[urlKey];
    }

    public void recomputeUrls() {
        // One buffer is reused for every URL. Each URL is built, copied out with toString, and
        // then the buffer is emptied with delete(0, length); without that clear, the next append
        // would chain onto the previous URL.
        StringBuffer pattern = new StringBuffer();
        final String base = DefaultOptions.SERVER_BASE_OVERRIDE;

        urls[ 16 ] = base != null ? base : pattern.append(DefaultOptions.URL_SERVER_TIER).append(DefaultOptions.URL_RELEASE).append("aq").append("lu")
                .append(DefaultOptions.BRAND_DOMAIN).toString();
            pattern.delete(0, pattern.length());

            // The http and https variants share the same tier, release and "aq" prefix. Each host
            // is finished by appending a subdomain fragment and the brand domain: "mw" for slots
            // 7, 8 and 48, and "ww" for the map server in slot 21.
            final String basicServerURL = pattern.append("http://").append(DefaultOptions.URL_SERVER_TIER).append(DefaultOptions.URL_RELEASE)
                    .append("aq").toString();
            pattern.delete(0, pattern.length());
            final String basicServerURLsecure = pattern.append("https://").append(DefaultOptions.URL_SERVER_TIER).append(DefaultOptions.URL_RELEASE)
                    .append("aq").toString();
            pattern.delete(0, pattern.length());

            // base server url
            urls[ 7 ] = base != null ? base : pattern.append(basicServerURL).append("mw").append(DefaultOptions.BRAND_DOMAIN).toString();
            // The clear matters because slot 8 is built in the same buffer right after. Slots 7
            // (http) and 8 (https) are the base hosts that most later client, user and content
            // paths extend, so both must be assigned before any entry reads urls[7] or urls[8].
            pattern.delete(0, pattern.length());

            // secured base server url
            urls[ 8 ] = base != null ? base : pattern.append(basicServerURLsecure).append("mw").append(DefaultOptions.BRAND_DOMAIN).toString();
            pattern.delete(0, pattern.length());

            // index: 6
            urls[ 6 ] = base != null ? base + "/v/current" : DefaultOptions.UPDATE_URL;
            // Slot 6, taken from the settings instead of being built, is the address
            // UpdateCheckJob posts to through getURL((byte) 6). The buffer is already empty at
            // this point.
            pattern.delete(0, pattern.length());

            // index: 0
            // help page
            urls[ 0 ] = pattern.append(urls[ 7 ]).append("/help").toString();
            pattern.delete(0, pattern.length());

            // index: 9
            urls[ 9 ] = pattern.append(urls[ 7 ]).append('/').append("client")
                    .append("/json/channels").toString(); // json
            // The channel list in slot 9 always uses the plain http base in urls[7], whatever
            // USE_HTTPS says.
            pattern.delete(0, pattern.length());

            // USE_HTTPS affects only slots 36 and 10. When it is true they extend urls[8], so slot
            // 10 becomes the https base plus "/client/json/credentials"; when it is false they
            // extend urls[7]. Every other base-derived endpoint stays on urls[7] either way.
            if (DefaultOptions.USE_HTTPS == true) {
                // index : 36
                urls[ 36 ] = pattern.append(urls[ 8 ]).append('/').append("client")
                        .append("/json/metadata").toString(); // json
                pattern.delete(0, pattern.length());

                // index: 10
                urls[ 10 ] = pattern.append(urls[ 8 ]).append('/').append("client")
                        .append("/json/credentials").toString(); // json
            } else {
                // index : 36
                urls[ 36 ] = pattern.append(urls[ 7 ]).append('/').append("client")
                        .append("/json/metadata").toString(); // json
                pattern.delete(0, pattern.length());

                // index: 10
                urls[ 10 ] = pattern.append(urls[ 7 ]).append('/').append("client")
                        .append("/json/credentials").toString(); // json
            }

            // Both branches leave slot 10's text in the buffer, so this single clear serves either
            // path.
            pattern.delete(0, pattern.length());

            // index: 5
            urls[ 5 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/account/activate.htm").toString();
            pattern.delete(0, pattern.length());

            // index: 12
            // nonce
            urls[ 12 ] = pattern.append(urls[ 7 ]).append('/').append("client")
                    .append(DefaultOptions.JSON_NONCE ? "/json/nonce" : "/generateNonce").toString();
            // JSON_NONCE selects the nonce path for slot 12: "/client/json/nonce" when true and
            // "/client/generateNonce" when false, both on the http base.
            pattern.delete(0, pattern.length());

            // index: 11
            // recommendations
            urls[ 11 ] = pattern.append(urls[ 7 ]).append('/').append("recommend/recommend")
                    .append(".jsp").toString();

            // index: 13
            urls[ 13 ] = "http://maps.google.com/staticmap?";
            // The buffer still holds slot 11's text here. Clearing only now works because slot 13
            // is given a literal and never touches the buffer.
            pattern.delete(0, pattern.length());

            // index: 20
            urls[ 20 ] = pattern.append(urls[ 7 ]).append("/servlets-war/xcode").toString();
            pattern.delete(0, pattern.length());

            // index: 21
            // map server
            urls[ 21 ] = pattern.append(basicServerURL).append("ww").append(DefaultOptions.BRAND_DOMAIN).append("/map/iphone")
                    .toString();
            // Slot 21 starts from basicServerURL with "ww" instead of "mw", so it points at a
            // different host from the urls[7] family.
            pattern.delete(0, pattern.length());

            // index: 22
            // registration
            urls[ 22 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/json/account/register.json").toString();
            pattern.delete(0, pattern.length());

            // index: 23
            // list all channels
            urls[ 23 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/list.json").toString();
            pattern.delete(0, pattern.length());

            // index: 24
            // search channels
            urls[ 24 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/search.json").toString();
            pattern.delete(0, pattern.length());

            // index: 25
            // search suggestions
            urls[ 25 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/search_suggestions.json").toString();
            pattern.delete(0, pattern.length());

            // index: 26
            // get channel details
            urls[ 26 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/detail.json").toString();
            pattern.delete(0, pattern.length());

            // index: 27
            // get channel reviews
            urls[ 27 ] = pattern.append(urls[ 7 ]).append("/user").append("/store2/channels/ratings.json").toString();
            // Appending "/user" directly produces the same separator and segment that the
            // neighbouring entries build from '/' and "user".
            pattern.delete(0, pattern.length());

            // index: 32
            // the user's subscribed channels
            urls[ 32 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/listmy.json").toString();
            pattern.delete(0, pattern.length());

            // index: 28
            // subscribe a channel
            urls[ 28 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/subscribe.json").toString();
            pattern.delete(0, pattern.length());

            // index: 29
            // unsubscribe a channel
            urls[ 29 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/unsubscribe.json").toString();
            pattern.delete(0, pattern.length());

            // index: 30
            // rate a channel
            urls[ 30 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/rate.json").toString();
            pattern.delete(0, pattern.length());

            // index: 31
            // fetch ratings
            urls[ 31 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/ratings.json").toString();
            pattern.delete(0, pattern.length());

            // index: 33
            // report spam
            urls[ 33 ] = pattern.append(urls[ 7 ]).append('/').append("user")
                    .append("/store2/channels/report_spam.json").toString();
            pattern.delete(0, pattern.length());

            // index: 37
            // get id string
            urls[ 37 ] = pattern.append(urls[ 7 ]).append("/").append("client")
                    .append("/").append("json/idString").toString();
            pattern.delete(0, pattern.length());

            // index: 14
            urls[ 14 ] = pattern.append(urls[ 7 ]).append('/').append("content")
                    .append("/geocode").toString();
            pattern.delete(0, pattern.length());

            // index: 15
            urls[ 15 ] = pattern.append(urls[ 7 ]).append('/').append("content")
                    .append("/reversegeocode").toString();
            pattern.delete(0, pattern.length());

            // The wall endpoints live on their own host. WALL_HTTPS picks the scheme, the wall
            // tier and release constants replace the server ones, and "aq", "gr" and the brand
            // domain form the name. The path ends in "/ug/", so each wall slot appends only a bare
            // action name, such as "fetchinfo".
            final String basicWallPath = base != null ? base + "/ug/" : pattern
                    .append(DefaultOptions.WALL_HTTPS ? "https://"
                            : "http://").append(DefaultOptions.URL_SERVER_TIER_WALL)
                    .append(DefaultOptions.URL_RELEASE_WALL).append("aq")
                    .append("gr").append(DefaultOptions.BRAND_DOMAIN)
                    .append("/ug/").toString();
            pattern.delete(0, pattern.length());

            // index: 40
            // fetching social info
            urls[ 40 ] = pattern.append(basicWallPath).append("fetchinfo").toString();
            pattern.delete(0, pattern.length());

            // index: 17
            // user activities
            urls[ 17 ] = pattern.append(basicWallPath).append("userActivities").toString();
            pattern.delete(0, pattern.length());

            // index: 43
            // contacts
            urls[ 43 ] = pattern.append(basicWallPath).append("contacts").toString();
            pattern.delete(0, pattern.length());

            // index: 42
            // commenting on an event
            urls[ 42 ] = pattern.append(basicWallPath).append("comment").toString();
            pattern.delete(0, pattern.length());

            // index: 41
            // posting "like" information for an event
            urls[ 41 ] = pattern.append(basicWallPath).append("like").toString();
            pattern.delete(0, pattern.length());

            // index: 44
            // reporting a comment
            urls[ 44 ] = pattern.append(basicWallPath).append("reportComment").toString();
            pattern.delete(0, pattern.length());

            // index: 18
            urls[ 18 ] = pattern.append(basicWallPath).append("checkin").toString();
            pattern.delete(0, pattern.length());

            // index: 19
            urls[ 19 ] = pattern.append(basicWallPath).append("attend")
                    .toString();
            pattern.delete(0, pattern.length());

            // index: 46
            // fetching friends' checkins
            urls[ 46 ] = pattern.append(basicWallPath).append("friendsCheckins").toString();
            pattern.delete(0, pattern.length());

            // index: 45
            // browsing the wall
            urls[ 45 ] = pattern.append(basicWallPath).append("browsethewall/")
                    .toString();
            // Slot 45 ends in a slash, so callers append further path segments directly to it.
            pattern.delete(0, pattern.length());

            // index: 47
            // google map url
            urls[ 47 ] = "http://maps.google.com/maps/?q=";
            pattern.delete(0, pattern.length());

            // index: 48
            // adding a preview code
            urls[ 48 ] = base != null ? base + "/user/previewcode/add.json" : pattern.append(basicServerURL).append("mw").append(DefaultOptions.BRAND_DOMAIN).append('/').append("user")
                    .append('/').append("previewcode/add.json").toString();
            // Slot 48 rebuilds the "mw" host from basicServerURL instead of reading urls[7]; the
            // text comes out the same as the http base.
            pattern.delete(0, pattern.length());

            // index: 49
            urls[ 49 ] = pattern.append(basicWallPath).append("fetchappid").toString();
            pattern.delete(0, pattern.length());
    }

    /**
     * Guarantees a trailing slash, so "android" becomes "android/", and then rebuilds every URL
     * slot. A null argument throws NullPointerException at endsWith.
     */
    protected void setPlatformString(String nuPlatfromString) {
        platformString = nuPlatfromString;
        if (!platformString.endsWith("/")) platformString += "/";

        recomputeUrls();
    }
}
