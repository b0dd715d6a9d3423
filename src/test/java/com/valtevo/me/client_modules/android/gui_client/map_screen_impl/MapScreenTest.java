/*
 * Runs the map screen activity under Robolectric against the stub server, with two shadows in
 * place: a geocoder that knows one place, and a bitmap drawable that paints into its bounds.
 * startServer points the server base and the street view URL at the stub. open builds the screen
 * from an intent with one extra, either a channel id or the position-picking flag. cityNews starts
 * the background service and feeds a position, so a channel with events exists before the map
 * opens. The tests cover marker placement, manual positioning by tap, address search, route
 * intents, centring on the fix, the map mode dialog and the street view availability cache.
 * stopAll clears the manual position and stops the service and server.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.R;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.street_view.StreetViewAvailabilityCache;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapDrawable;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The map screen under Robolectric, with the backend from stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapScreenTest.ShadowPlaceGeocoder.class, MapScreenTest.ShadowPlacedBitmapDrawable.class})
public class MapScreenTest {

    private StubServer server;
    // Stays null when a test never calls open, which is why stopAll checks it.
    private ActivityController<MapScreen> controller;
    private MapScreen screen;

    /** Android's geocoder here: answers from a table of one place. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Reports a geocoder as present whatever the platform would say.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Exactly "Alexanderplatz", in any case, gives one address; any other name gives an empty
         * list. Either way the listener is called at once on the calling thread, and the empty
         * list is what drives the no-results dialog.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            if (name.equalsIgnoreCase("Alexanderplatz")) {
                Address a = new Address(Locale.GERMANY);
                a.setAddressLine(0, "Alexanderplatz, 10178 Berlin");
                a.setLatitude(52.5219);
                a.setLongitude(13.4132);
                found.add(a);
            }
            listener.onGeocode(found);
        }
    }

    /** Legacy graphics paints a bitmap drawable at 0,0: here it goes into its bounds, as on a device. */
    @Implements(BitmapDrawable.class)
    public static class ShadowPlacedBitmapDrawable extends ShadowBitmapDrawable {
        /**
         * The drawable this shadow stands for, filled in by Robolectric.
         */
        @RealObject
        private BitmapDrawable real;

        /**
         * Scales the whole bitmap (src null) into getBounds with the drawable's own paint. This is
         * what makes marker bitmaps reach the drawBitmap overload with a destination rectangle
         * that the marker test records.
         */
        @Implementation
        @Override
        protected void draw(Canvas canvas) {
            canvas.drawBitmap(real.getBitmap(), null, real.getBounds(), real.getPaint());
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        // The stub answers street view lookups; the coordinate is appended after "ll=".
        DefaultOptions.STREETVIEW_URL = server.baseUrl() + "/cbk?output=xml&ll=";
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        // Static and set for every test; stopAll does not restore it.
        AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END = false;
    }

    @After
    public void stopAll() {
        // A test such as the cache test never opens a screen, leaving controller null.
        if (controller != null) controller.pause().stop().destroy();
        // The picking test leaves a manual position in the shared controller singleton; clearing
        // it keeps later tests on real fixes.
        PushPluginController.instance().setManualPosition(null);
        ValtevoService.stopService(false, "GUI");
        server.stop();
    }

    // Idles the main looper and then sleeps 50 ms per round on the wall clock, for up to 15 s, so
    // work on other threads gets real time to finish.
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** starts the backend at the test location and waits for City News with its two near events */
    private IService cityNews() throws Exception {
        // The service comes first, then the fixed position at 52.52, 13.405 that the route and
        // location tests expect.
        ValtevoService.startService(RuntimeEnvironment.getApplication(), new GuiServiceConfiguration());
        PushPluginController.instance().feedRealPosition(52.52, 13.405, 0, 20);
        // A one-element array lets the lambda hand back its result, since a lambda can capture
        // only effectively final locals.
        final IService[] found = new IService[1];
        await(() -> {
            for (IService s : PushPluginController.instance().getServicesCopy()) {
                // Matches only once the channel holds exactly two events; a later match in the
                // same pass overwrites an earlier one.
                if ("City News".equals(s.getName()) && s.getEvents().length == 2) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Callers pass a Boolean or a Long; any other type fails the Long cast. The looper is idled
    // after setup so layout and posted work finish before the map view is returned.
    private IMapView open(String key, Object value) {
        Intent intent = MapScreenIntentFactory.createMapScreenIntent(RuntimeEnvironment.getApplication());
        if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
        else intent.putExtra(key, (Long) value);
        controller = Robolectric.buildActivity(MapScreen.class, intent).setup();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getBasicMapScreen().getMapView();
    }

    // Down and up at one point 50 ms apart with no move in between form a tap; the idle then runs
    // what the tap posted.
    private static void tap(IMapView map, Point p) {
        long t = SystemClock.uptimeMillis();
        map.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.getView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // True when the coordinate lands within 1 pixel of the centre on both axes. The centre uses
    // integer halves: a width of 481 gives x 240.
    private static boolean centredOn(IMapView map, Coord c) {
        Point p = map.coord2Pixels(c, null);
        return Math.abs(p.x - map.getWidth() / 2) <= 1 && Math.abs(p.y - map.getHeight() / 2) <= 1;
    }

    // Builds a fresh menu through onCreateOptionsMenu and clicks the item whose title matches the
    // localised string.
    private void clickMenuItem(int titleId) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        menu.findMenuItem(screen.getString(titleId)).click();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelEventsAreDrawnAtTheirPositions() throws Exception {
        IService news = cityNews();
        IMapView map = open(BasicMapScreen.EXTRA_KEY_SERVICE_ID, news.getID());
        // the centres of the markers the map paints
        final List<Point> markers = new ArrayList<>();
        // A canvas that records instead of painting: each drawBitmap call adds the centre of its
        // destination rectangle.
        map.getView().draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                markers.add(new Point(dst.centerX(), dst.centerY()));
            }
        });
        // Each event needs a marker centred exactly on its coord2Pixels point; on failure the
        // message lists the event id and every centre found.
        for (IPushEvent e : news.getEvents()) {
            assertTrue(e.getID() + " " + markers, markers.contains(map.coord2Pixels(e.getMapPosition(), null)));
        }
    }

    @Test
    public void tapWhilePickingSetsManualPosition() {
        IMapView map = open("pickFakePos", true);
        // 40 px right of and 30 px above the centre, so the picked position differs from the map
        // centre.
        Point p = new Point(map.getWidth() / 2 + 40, map.getHeight() / 2 - 30);
        tap(map, p);
        PushPluginController ppc = PushPluginController.instance();
        assertTrue(ppc.getCurrentStatus().isManuallyPositioning());
        // Compared with the coordinate the same map computes for the tapped pixel.
        assertEquals(map.pixels2Coord(p.x, p.y, null), ppc.getLatestPosition());
    }

    @Test
    public void addressSearchMovesMapOrReportsNoResults() throws Exception {
        final IMapView map = open("pickFakePos", true);
        EditText input = (EditText) screen.findViewById(R.id.search_input);
        input.setText("Alexanderplatz");
        screen.findViewById(R.id.search_button).performClick();
        await(() -> centredOn(map, new Coord(52.5219, 13.4132)));

        // The shadow geocoder returns an empty list for this name, and the screen must answer with
        // an alert carrying the no-results message.
        input.setText("Atlantis");
        screen.findViewById(R.id.search_button).performClick();
        final String noResults = screen.getString(R.string.error_no_search_results);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noResults.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void routeButtonSendsDirectionsToTheTappedEvent() throws Exception {
        IMapView map = open(BasicMapScreen.EXTRA_KEY_SERVICE_ID, cityNews().getID());
        // Taps the pixel of one of the channel's events. The route intent's saddr is the fed
        // position with six decimals, and its daddr is the event's position followed by its
        // URL-encoded headline in parentheses; only this prefix is checked.
        tap(map, map.coord2Pixels(new Coord(52.5180, 13.4290), null));
        screen.findViewById(R.id.map_route_button).performClick();
        Intent directions = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString(), directions.getDataString().startsWith(
                "http://maps.google.com/maps?f=d&saddr=52.520000,13.405000&daddr=52.518000,13.429000(Road%20works%20on%20Karl-Marx-Allee)"));
    }

    @Test
    public void myLocationCentresOnTheLatestFix() throws Exception {
        IMapView map = open(BasicMapScreen.EXTRA_KEY_SERVICE_ID, cityNews().getID());
        Coord fix = new Coord(52.52, 13.405);
        // Checking that the map is not centred on the fix first shows that the menu item is what
        // moves it there.
        assertFalse(centredOn(map, fix));
        clickMenuItem(R.string.my_location);
        assertTrue(centredOn(map, fix));
    }

    @Test
    public void mapModeSurvivesResume() {
        IMapView map = open("pickFakePos", true);
        clickMenuItem(R.string.map_mode);
        // Picks entry 1 of the mode dialog; after pause and resume, the view's private "traffic"
        // field must still be true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        controller.pause().resume();
        assertTrue((Boolean) ReflectionHelpers.getField(map.getView(), "traffic"));
    }

    @Test
    public void mapModeOffersNoTrafficWhenItsOptionIsOff() {
        // Static, so finally restores it for later tests; with it off, the mode dialog lists one
        // entry.
        PluginOptions.ADD_TRAFFIC_OPTION_ON_MAP_SCREENS = false;
        try {
            open("pickFakePos", true);
            clickMenuItem(R.string.map_mode);
            assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        } finally {
            PluginOptions.ADD_TRAFFIC_OPTION_ON_MAP_SCREENS = true;
        }
    }

    @Test
    public void streetViewButtonAppearsForAKnownPanorama() throws Exception {
        IMapView map = open(BasicMapScreen.EXTRA_KEY_SERVICE_ID, cityNews().getID());
        // Taps the position for which the stub knows a panorama; the button must end up both
        // visible and enabled.
        tap(map, map.coord2Pixels(new Coord(52.5219, 13.4132), null));
        final View button = screen.findViewById(R.id.map_street_view);
        await(() -> button.getVisibility() == View.VISIBLE && button.isEnabled());
    }

    @Test
    public void streetViewCheckIsAnsweredAfterAnotherCacheStops() throws Exception {
        // Two caches: one is stopped right after it asks; the other must still receive its own
        // answer through the callback.
        StreetViewAvailabilityCache closing = new StreetViewAvailabilityCache();
        StreetViewAvailabilityCache open = new StreetViewAvailabilityCache();
        // One element carries the callback's byte out of the lambda.
        final byte[] answer = new byte[1];
        closing.checkAvailability(new Coord(48.137, 11.575), availability -> { });
        open.checkAvailability(new Coord(50.11, 8.68), availability -> answer[0] = availability);
        closing.stop();
        await(() -> answer[0] == StreetViewAvailabilityCache.NOT_AVAILABLE);
        open.stop();
    }
}
