/*
 * Acts as the global configuration point. Public static flags and values switch features on or
 * off, and private slots reached through static accessors let an embedding app supply its own
 * header, footer, menu decorator, layout modifier and activity callback receiver. Everything is
 * static and mutable with no synchronization, so a setter affects only reads made after it, and
 * the last assignment wins. Three slots start with default implementations; the layout modifier
 * and callback receiver start as null.
 */
package com.valtevo.me.client_modules.android.plugin.options;

import com.valtevo.me.client_modules.android.plugin.EmptyHeaderFooterFactory;
import com.valtevo.me.client_modules.android.plugin.EmptyMenuItemFactory;
import com.valtevo.me.client_modules.android.plugin.IFooterFactory;
import com.valtevo.me.client_modules.android.plugin.IHeaderFactory;
import com.valtevo.me.client_modules.android.plugin.ILayoutModifier;
import com.valtevo.me.client_modules.android.plugin.IMenuDecorator;
import com.valtevo.me.client_modules.android.plugin.IPluginActivityCallbackReceiver;
import com.valtevo.me.client_modules.android.plugin.standalone.StandAloneHeaderFactory;

public class PluginOptions {
    public static String MAP_API_KEY = "YOUR_MAP_API_KEY";

    /**
     * Intent extra key; when given a boolean extra set to true, the plugin
     * will be allowed to use the cellid for location if necessary.
     */
    public static String USE_CELLID_LOCATION = "com.valtevo.me.USE_CELLID_LOCATION";

    /**
     * Enable the powered by valtevo pixel inside the message detail screen.
     */
    public static boolean POWERED_BY_VALTEVO_INSET = false;

    /**
     * Enable the powered by valtevo branding inside the top left header corner.
     */
    public static boolean POWERED_BY_VALTEVO_SUBLINE = false;

    public static boolean ENABLE_WIDGET = true;

    /**
     * Enable all Facebook-related features in the application.
     */
    public static boolean ENABLE_FACEBOOK = false;

    /**
     * Enable and show the position simulator option on the map screen.
     */
    public static boolean ENABLE_POSITION_SIMULATOR = false;

    /**
     * Enable the comment function, for eventreference-style messages.
     */
    public static boolean ENABLE_COMMENTS = true;

    /**
     * Enable the mark comment as spam button(which is only possible if commenting
     * itself is also enabled).
     */
    public static boolean ENABLE_MARK_COMMENT_AS_SPAM = false;

    /**
     * Shows the option (on the settings screen) to add the posts on the wall back-end
     * to the local database.
     */
    public static boolean ENABLE_LOCAL_WALL = false;

    /**
     * Show the favorites page.
     */
    public static boolean ENABLE_FAVORITES_PAGE = true;

    /**
     * Off by default, even though PAGE_INDEX_FRIENDS below still gives the friends page slot 2.
     */
    public static boolean ENABLE_FRIENDS_PAGE = false;

    public static boolean ENABLE_PROMO_AREA = false;

    public static boolean ENABLE_CHECKINS = true;

    public static boolean ENABLE_COMPASS = true;

    /**
     * Favorites, channels and friends take slots 0, 1 and 2, while the local wall holds -1,
     * outside that range. Changing one index without the others can put two pages on the same
     * slot.
     */
    public static int PAGE_INDEX_LOCAL_WALL = -1;
    public static int PAGE_INDEX_FAVORITES  = 0;
    public static int PAGE_INDEX_CHANNELS   = 1;
    public static int PAGE_INDEX_FRIENDS    = 2;


    /**
     * This option allows you to specify channels that should be ignored
     * by the update notification mechanism (i.e. not added to the notification
     * list and displayed as available updates in the notification bar).
     */
    public static String[] CHANNEL_IGNORE_TAGS = new String[] { "favs", "friendsCheckin" };

    /**
     * channel ids that should be updated once every start of the app (especially on first
     * installation) to be displayed at the next update
     */
    public static long[] UPDATE_SUBSCRIBED_CHANNELS = new long[] {2116};

    /**
     * Off by default; ALIEN_REGISTRATION_NAME below holds the user name that goes with it.
     */
    public static boolean USE_ALIEN_REGISTRATION = false;

    /**
     * The ALIEN_REGISTRATION_NAME will be the name of the user to map with owner's device.
     */
    public static String ALIEN_REGISTRATION_NAME = "*unknown*";

    public static boolean SHOW_SERVICES_SCREEN = true;

    public static boolean ALLOW_NOTIFICATIONS = true;

    public static boolean SHOW_OFF_OPTION = true;

    public static boolean SHOW_VALTEVO_EULA = true;

    public static boolean SHOW_VALTEVO_HELP = false;

    /**
     * Sets whether the Valtevo android app should switch off the server sided notification and
     * GPS-workers, when the user is not viewing the app.
     */
    public static boolean AUTO_STOP_BACKEND = true;

    public static boolean SHOW_FACEBOOK_LOGOUT_ON_MAINDECK = true;

    public static boolean ADD_TRAFFIC_OPTION_ON_MAP_SCREENS = true;

    public static boolean SHOW_FIRST_START_DIALOG = true;

    public static boolean SHOW_UPDATE_DIALOG = true;

    public static int NUMBER_OF_STARTS_UNTIL_RATING = 10;

    /**
     * Whether the default plug-in should allow Valtevo-logins.
     */
    public static boolean ALLOW_VALTEVO_LOGIN = true;

    public static boolean ENABLE_MY_PROFILE = true;

    public static boolean ALLOW_DETAIL_SCREEN_EVENT_NAVIGATION = true;

    /**
     * Sets whether the plugin should use Android's default overscroll on
     * MessageDetailScreen or slow it down.
     */
    public static boolean SLOWED_DOWN_OVERSCROLLING = true;


    /**
     * Defaults to a StandAloneHeaderFactory, so getHeaderFactory returns a non-null factory unless
     * setHeaderFactory is given null.
     */
    private static IHeaderFactory headerFactory = new StandAloneHeaderFactory();
    /**
     * The footer and menu slots also start with non-null implementations, EmptyHeaderFooterFactory
     * and EmptyMenuItemFactory.
     */
    private static IFooterFactory footerFactory = new EmptyHeaderFooterFactory();
    private static IMenuDecorator menuDecorator = new EmptyMenuItemFactory();
    /**
     * Starts as null and stays null unless setLayoutModifer is called, so every caller of
     * getLayoutModifer must handle null.
     */
    private static ILayoutModifier layoutModifer =null;
    /**
     * Also null until setActivityCallbacks runs. getCallbackReceiver returns whatever is stored
     * here, null included.
     */
    private static IPluginActivityCallbackReceiver activityCallbacks = null;

    /**
     * Replaces the shared factory for all later getHeaderFactory calls, without a null check. The
     * slots are not volatile, so a value set on one thread is guaranteed visible on another only
     * after some other synchronization between them.
     */
    public static void setHeaderFactory(IHeaderFactory nuHeaderFactory) {
        headerFactory = nuHeaderFactory;
    }

    public static void setFooterFactory(IFooterFactory nuFooterFactory) {
        footerFactory = nuFooterFactory;
    }

    public static void setMenuDecorator(IMenuDecorator nuMenuDecorator) {
        menuDecorator = nuMenuDecorator;
    }

    /**
     * Pairs with getCallbackReceiver, whose name differs from this setter's. Passing null returns
     * the slot to its starting empty state.
     */
    public static void setActivityCallbacks(IPluginActivityCallbackReceiver nuActivityCallbacks) {
        activityCallbacks = nuActivityCallbacks;
    }

    public static IPluginActivityCallbackReceiver getCallbackReceiver() {
        return activityCallbacks;
    }

    public static IHeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    public static IFooterFactory getFooterFactory() {
        return footerFactory;
    }

    public static IMenuDecorator getMenuDecorator() {
        return menuDecorator;
    }

    /**
     * Assigns through the qualified name because the parameter shadows the field. Without
     * PluginOptions. the assignment would hit the parameter and leave the stored modifier
     * unchanged.
     */
    public static void setLayoutModifer(ILayoutModifier layoutModifer) {
        PluginOptions.layoutModifer = layoutModifer;
    }

    public static ILayoutModifier getLayoutModifer() {
        return layoutModifer;
    }


}
