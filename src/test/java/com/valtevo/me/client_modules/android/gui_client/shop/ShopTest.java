/*
 * Runs the shop's screens against the stub server with only the core controller started, not the
 * background service. startCore initialises PushPluginController with an HTTP requestor and user
 * "tester" and starts it. stopCore stops it and restores the all-list page size. Screens are built
 * with Robolectric and checked through their private list views, read by reflection and turned
 * into row names by names. awaitRows polls until those names match the expected order exactly. The
 * tests cover featured channels, categories, sorting, paging, search, subscribing and preview
 * codes.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.LoadingMoreRow;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The shop's jobs through its screens against stubs/server (user "tester": channels 101-104). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private StubServer server;

    @Before
    public void startCore() throws Exception {
        server = new StubServer().start();
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        PushPluginController ppc = PushPluginController.instance();
        // Only the HTTP requestor is supplied; the user name is set before start.
        ppc.init(null, new AndroidHttpRequestor2(), null, null);
        ppc.setUserName("tester");
        ppc.start();
    }

    @After
    public void stopCore() {
        PushPluginController.instance().stop();
        server.stop();
        // Restores the static page size that the paging test lowers to 2.
        DefaultOptions.SHOP_ALL_LIST_REQUEST_SIZE = 25;
    }

    /**
     * Idles the main looper before every check, so a condition met by already queued work returns
     * without sleeping. Otherwise it sleeps 20 ms per round, for up to 10 s of wall-clock time.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared on the
     * activity class itself; if not, NoSuchFieldException is thrown.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A loading row becomes "<more>"; every other row must be a ShopListRow whose job is a channel
     * or a list, or the cast throws.
     */
    private static List<String> names(DynamicListView list) {
        List<String> names = new ArrayList<>();
        for (IDynamicListRow row : list.getRows()) {
            if (row instanceof LoadingMoreRow) names.add("<more>");
            else {
                IShopJob job = ((ShopListRow) row).getJob();
                names.add(job instanceof IShopChannel ? ((IShopChannel) job).getName() : ((IShopList) job).getName());
            }
        }
        return names;
    }

    /**
     * On timeout the assertion is rethrown with the rows actually shown, keeping the timeout as
     * its cause.
     */
    private static void awaitRows(Activity a, String listField, String... expected) throws Exception {
        DynamicListView list = (DynamicListView) field(a, listField);
        try {
            await(() -> names(list).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            throw new AssertionError("rows " + names(list), e);
        }
    }

    private static ShopListScreen listScreen(Intent intent) {
        return Robolectric.buildActivity(ShopListScreen.class, intent).setup().get();
    }

    /**
     * Looks views up by resource name through ResourceTranslator rather than by R ids.
     */
    private static View view(Activity a, String id) {
        return a.findViewById(ResourceTranslator.getWidgetId(id));
    }

    @Test
    public void shopMainShowsTheFeaturedChannels() throws Exception {
        ShopMain main = Robolectric.buildActivity(ShopMain.class).setup().get();
        awaitRows(main, "featuredList", "City News", "Cafe Corner");
    }

    @Test
    public void categoriesOpenACategoryWithItsChannels() throws Exception {
        ShopMain main = Robolectric.buildActivity(ShopMain.class).setup().get();
        view(main, "shopmain_categories").performClick();
        ShopListScreen categories = listScreen(shadowOf(main).getNextStartedActivity());
        // Row 2 is the third category; activating it starts the category screen, which is then
        // built from the recorded intent.
        awaitRows(categories, "listView", "News", "Food & Drink", "Events & Culture");
        ((DynamicListView) field(categories, "listView")).getRows()[2].activated();
        ShopListScreen category = listScreen(shadowOf(categories).getNextStartedActivity());
        awaitRows(category, "listView", "Berlin Evenings", "Live Music");
    }

    @Test
    public void sortingByAgeReordersTheList() throws Exception {
        // a category's list is made when the categories root names it (not left to an earlier test)
        IShopController shop = PushPluginController.instance().getShopController();
        // Updating the categories root creates the category lists; the screen is built only once
        // list 3 exists.
        shop.requestUpdate(shop.getCategories(false));
        await(() -> shop.getListByID(3) != null);
        ShopListScreen category = listScreen(new Intent().putExtra("id", 3L));
        awaitRows(category, "listView", "Berlin Evenings", "Live Music");
        // Sorting by age swaps the two channels.
        view(category, "sort_by_age").performClick();
        awaitRows(category, "listView", "Live Music", "Berlin Evenings");
    }

    @Test
    public void theAllListLoadsItsSecondPageFromTheMoreRow() throws Exception {
        // With a page size of 2, the list with id -6 first shows two channels and the more row;
        // stopCore restores the size.
        DefaultOptions.SHOP_ALL_LIST_REQUEST_SIZE = 2;
        ShopListScreen all = listScreen(new Intent().putExtra("id", -6L));
        awaitRows(all, "listView", "City News", "Berlin Evenings", "<more>");
        // the list paints the more row when it comes into view (drawn by hand: legacy graphics clips everything)
        IDynamicListRow more = ((DynamicListView) field(all, "listView")).getRows()[2];
        // Painting the more row on a 320 by 100 bitmap starts the next page; afterwards all four
        // channels are listed and the more row is gone.
        more.paint(new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888)), 0, 0, 320, false, false);
        awaitRows(all, "listView", "City News", "Berlin Evenings", "Live Music", "Cafe Corner");
    }

    @Test
    public void searchFindsAChannelByAWordAndAnEmptySearchNothing() throws Exception {
        ShopMain main = Robolectric.buildActivity(ShopMain.class).setup().get();
        // Opens the search input on the main screen; the results screen is then built from the
        // intent that the search button starts.
        view(main, "shopmain_search").performClick();
        ((EditText) view(main, "search_input")).setText("music");
        view(main, "search_button").performClick();
        ShopListScreen results = listScreen(shadowOf(main).getNextStartedActivity());
        awaitRows(results, "listView", "Live Music");

        ((EditText) view(results, "search_input")).setText("");
        // An empty search stays on the results screen. The list is read once, and the test waits
        // for its loading state 4, then for no rows and the empty message.
        view(results, "search_button").performClick();
        IShopList empty = (IShopList) field(results, "shownList");
        await(() -> empty.getLoadingState() == 4);
        awaitRows(results, "listView");
        assertEquals("No channels found.", ((DynamicListView) field(results, "listView")).getEmptyMessage());
    }

    /**
     * Same lookup as elsewhere: the first service with that name from a copy, or null.
     */
    private static IService service(String name) {
        for (IService s : PushPluginController.instance().getServicesCopy()) {
            if (name.equals(s.getName())) return s;
        }
        return null;
    }

    @Test
    public void subscribingAddsTheChannelAndUnsubscribingRemovesIt() throws Exception {
        // Channel 104 starts as one of tester's subscriptions, so the button first reads
        // Unsubscribe.
        ShopDetailScreen detail = Robolectric.buildActivity(ShopDetailScreen.class,
                new Intent().putExtra("chanID", 104L)).setup().get();
        Button button = (Button) view(detail, "shop_un_subscribe_button");
        await(() -> button.isEnabled() && "Unsubscribe".contentEquals(button.getText()));
        button.performClick();
        // City News must still be there while Live Music is gone, which rules out a simply empty
        // service list.
        await(() -> service("City News") != null && service("Live Music") == null && button.isEnabled());
        assertEquals("Subscribe", button.getText().toString());

        button.performClick();
        await(() -> service("Live Music") != null);
        // The resubscribed channel takes ShopMain.nextAddPosition in the deck, and the stub
        // records the subscription for tester.
        assertEquals(ShopMain.nextAddPosition, ((Service) service("Live Music")).getDeckPosition());
        assertTrue(Arrays.stream(server.subscribedChannels("tester")).anyMatch(c -> c == 104));
    }

    /**
     * The first options item opens the preview dialog; the two fields, found by their fixed ids,
     * take the user and the code, and the positive button sends them.
     */
    private static void sendPreviewCode(ShopMain main, String code) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(434221)).setText("tester");
        ((EditText) dialog.findViewById(434222)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aPreviewCodeUnlocksItsChannelAndAWrongOneShowsTheError() throws Exception {
        ShopMain main = Robolectric.buildActivity(ShopMain.class).setup().get();
        // A code the stub rejects yields an error toast that includes the server's message.
        sendPreviewCode(main, "WRONG-1");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Adding the preview code failed: Unknown preview code.", ShadowToast.getTextOfLatestToast());

        // A valid code yields a success toast, and a search for "Preview" then lists the unlocked
        // channel.
        sendPreviewCode(main, "PREVIEW-105");
        await(() -> "Preview code added.".equals(ShadowToast.getTextOfLatestToast()));
        awaitRows(listScreen(new Intent().putExtra("search", "Preview")), "listView", "Preview Channel");
    }
}
