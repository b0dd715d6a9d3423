/*
 * Drives the launcher activity ValtevoAutonavi against one local StubServer. Each screen is
 * painted through ScreenText, channel names are found by where their text was drawn, and those
 * points are tapped, swiped or dragged with synthetic MotionEvents. Before each test the app's
 * URLs point at the server and the user is set to "tester"; after each test the activity is torn
 * down, the service stopped and the version reset. Tests wait with await, which pumps the main
 * looper through Launcher.runLooper until a condition holds. Name order puts the test starting
 * "app" ahead of "button", "channels" and the rest.
 */
package com.valtevo.me.client_modules.android;

import static com.valtevo.me.client_modules.android.Launcher.runLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.InfoScreen;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.FirstStartDialog;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.ValtevoAutonavi;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListScreen;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The overview (the launcher) against stubs/server, with the test account "tester". The tests run
 * in name order and share the process, so only the first one sees a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = ShadowClipCanvas.class)
public class OverviewTest {

    /**
     * The names the first test expects as buttons; their count must equal the subscribed services
     * minus those Launcher.special treats as pages.
     */
    private static final String[] TESTER_CHANNELS = {"City News", "Cafe Corner", "Berlin Evenings", "Live Music"};

    /**
     * Static, so one server serves every test; headerWarnsWhileTheServerCannotBeReached stops it
     * and starts it again on the same port, so baseUrl stays valid for the tests after it.
     */
    private static StubServer server;
    /**
     * Set by start() or by the first test and cleared by quit(); null means there is no activity
     * to tear down.
     */
    private ActivityController<ValtevoAutonavi> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAtServer() {
        // The override takes effect only through recomputeUrls, so it has to be set first.
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        // shiftIShowsUserAndServers reads this name back as "userName: tester".
        PushPluginController.instance().setUserName("tester");
    }

    @After
    public void stopApp() {
        // Runs even when a test fails, so a half-started activity does not carry into the next
        // test.
        quit();
        // Undoes the 299 that updateDialogAppearsForANewerVersion sets.
        DefaultOptions.VERSION = 300;
    }

    private ValtevoAutonavi start(Intent intent) throws Exception {
        // The fix comes before setup, so the activity has a position from its first frame; the
        // first test leaves it out on purpose to keep the first-start dialog waiting.
        Launcher.giveFix(RuntimeEnvironment.getApplication(), Launcher.LAT, Launcher.LON);
        controller = Robolectric.buildActivity(ValtevoAutonavi.class, intent).setup();
        return controller.get();
    }

    private void quit() {
        // The same lifecycle order Android uses when an activity goes away.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        // Called even when no activity was built.
        ValtevoService.stopService(false, "GUI");
    }

    /**
     * The deadline is on Robolectric's clock, which each runLooper(100) moves on by 100 ms, so 30
     * s gives about 300 rounds. A condition that already holds returns at once without pumping.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = SystemClock.uptimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            runLooper(100);
        }
    }

    private static ScreenText screen(Activity a) {
        return ScreenText.of(a.getWindow().getDecorView());
    }

    /**
     * Down time and event time are both now, with no meta state; the event is recycled once the
     * decor view has handled it.
     */
    private static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** taps the channel button with that name */
    private static void tap(Activity a, String name) {
        // find gives the text's baseline point.
        PointF at = screen(a).find(name);
        assertNotNull(name + " not on screen", at);
        // 5 px above the baseline lands on the glyphs, not below them: a name drawn at y 400 is
        // touched at 395. DOWN and UP with no looper run between them make a tap.
        touch(a, MotionEvent.ACTION_DOWN, at.x, at.y - 5);
        touch(a, MotionEvent.ACTION_UP, at.x, at.y - 5);
    }

    /**
     * The first service with exactly that name, or null; the await conditions call it only after
     * channelButtonsShow held, so the services are loaded by then.
     */
    private static IService root(String name) {
        for (IService s : PushPluginController.instance().getServicesCopy()) {
            if (name.equals(s.getName())) return s;
        }
        return null;
    }

    @Test
    public void appStartPassesEulaAndFirstStartOnceAPositionExistsAndShowsEachSubscribedChannel() throws Exception {
        // Built without an intent and without giveFix, so the app starts with no position.
        controller = Robolectric.buildActivity(ValtevoAutonavi.class).setup();
        final ValtevoAutonavi overview = controller.get();
        // the channel data come in behind the licence; without a position the first start is not over
        await(() -> !PushPluginController.instance().getCurrentStatus().isWaitingForChannelMetadata());
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        // Accepting the licence is what lets the first-start dialog come up.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runLooper(100);
        final Dialog firstStart = ShadowDialog.getLatestDialog();
        assertTrue(firstStart instanceof FirstStartDialog);
        // Three seconds later the dialog must still show, since no position exists yet.
        runLooper(3000);
        assertTrue(firstStart.isShowing());
        // The fix is the only thing that changes before the dialog is expected to close.
        Launcher.giveFix(RuntimeEnvironment.getApplication(), Launcher.LAT, Launcher.LON);
        await(() -> !firstStart.isShowing() && Launcher.channelButtonsShow(overview) && root("City News").getOverallEventCount() == 2);
        ScreenText shown = screen(overview);
        for (String name : TESTER_CHANNELS) assertNotNull(name, shown.find(name));
        // If 7 services had come with 3 of them special, 7 - 3 = 4 would match the four names.
        assertEquals(TESTER_CHANNELS.length, PushPluginController.instance().getServicesCopy().length - specials());
    }

    /**
     * Counts the services tagged favs, friendsCheckin or locwall, via Launcher.special.
     */
    private static int specials() {
        int n = 0;
        for (IService s : PushPluginController.instance().getServicesCopy()) if (Launcher.special(s)) n++;
        return n;
    }

    @Test
    public void channelsOpenTheirEventsOrTheBundlesOverview() throws Exception {
        final ValtevoAutonavi overview = start(null);
        await(() -> Launcher.channelButtonsShow(overview) && root("City News").getOverallEventCount() == 2);

        tap(overview, "City News");
        // Robolectric starts no activity itself; getNextStartedActivity pops the intent the tap
        // queued, so each tap is read right after it happens.
        Intent list = shadowOf(overview).getNextStartedActivity();
        assertEquals(ResultListScreen.class.getName(), list.getComponent().getClassName());
        // The list screen is built by hand from that intent to check that the events it shows
        // match the two that City News has.
        ResultListScreen listScreen = Robolectric.buildActivity(ResultListScreen.class, list).setup().get();
        runLooper(500);
        assertNotNull(screen(listScreen).find("Street festival on Alexanderplatz"));
        assertNotNull(screen(listScreen).find("Road works on Karl-Marx-Allee"));

        tap(overview, "Cafe Corner");
        Intent detail = shadowOf(overview).getNextStartedActivity();
        assertEquals(DetailScreen.class.getName(), detail.getComponent().getClassName());
        // getLongExtra gives 0 when the extra is missing, which no real service ID should equal.
        assertEquals(root("Cafe Corner").getID(), detail.getLongExtra("serviceId", 0));

        tap(overview, "Berlin Evenings");
        Intent bundle = shadowOf(overview).getNextStartedActivity();
        // A bundle opens the same overview class again, filled with the bundle's children.
        final ValtevoAutonavi children = Robolectric.buildActivity(ValtevoAutonavi.class, bundle).setup().get();
        await(() -> screen(children).find("Museum Nights") != null && screen(children).find("Street Food Markets") != null);
        // A top-level channel missing here shows that the second overview lists only the bundle.
        assertTrue(screen(children).find("City News") == null);
    }

    @Test
    public void buttonOrderAndLastPageSurviveARestart() throws Exception {
        ValtevoAutonavi overview = start(null);
        final ValtevoAutonavi first = overview;
        await(() -> Launcher.channelButtonsShow(first));
        // After the drop, Live Music must stand left of City News.
        drag(overview, "Live Music", "City News");
        assertTrue(screen(overview).find("Live Music").x < screen(overview).find("City News").x);
        // swipe right to the favourites page
        float y = overview.getWindow().getDecorView().getHeight() * 0.8f;
        touch(overview, MotionEvent.ACTION_DOWN, 50, y);
        touch(overview, MotionEvent.ACTION_MOVE, 150, y);
        touch(overview, MotionEvent.ACTION_UP, 250, y);
        runLooper(800);
        // Only the first ten characters are matched, so the check holds even when the text is
        // wrapped or cut off where it is drawn.
        final String noFavorites = ResourceTranslator.getString(overview, "no_favorites_yet_press_to_add").substring(0, 10);
        assertNotNull(screen(overview).find(noFavorites));

        quit();
        overview = start(null);
        final ValtevoAutonavi second = overview;
        // The restarted overview must open on the favourites page it was left on.
        await(() -> screen(second).find(noFavorites) != null);
        // The mirror swipe, right to left, goes back to the channel page to check the order
        // survived.
        touch(overview, MotionEvent.ACTION_DOWN, 250, y);
        touch(overview, MotionEvent.ACTION_MOVE, 150, y);
        touch(overview, MotionEvent.ACTION_UP, 50, y);
        await(() -> Launcher.channelButtonsShow(second));
        assertTrue(screen(overview).find("Live Music").x < screen(overview).find("City News").x);
    }

    @Test
    public void headerWarnsWhileTheServerCannotBeReached() throws Exception {
        final ValtevoAutonavi overview = start(null);
        await(() -> Launcher.channelButtonsShow(overview));
        final String noConnection = overview.getString(R.string.could_not_connect_to_server);
        assertNull(screen(overview).find(noConnection));
        // The port is kept so that the same baseUrl works once the server is up again.
        int port = server.port();
        server.stop();
        try {
            await(() -> screen(overview).find(noConnection) != null);
        } finally {
            // In finally, so a timeout still leaves the server running for the tests after this
            // one.
            server.start(port);
        }
        await(() -> screen(overview).find(noConnection) == null);
    }

    @Test
    public void shiftIShowsUserAndServers() throws Exception {
        final ValtevoAutonavi overview = start(null);
        await(() -> Launcher.channelButtonsShow(overview));
        overview.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I, 0, KeyEvent.META_SHIFT_ON));
        Intent info = shadowOf(overview).getNextStartedActivity();
        InfoScreen infoScreen = Robolectric.buildActivity(InfoScreen.class, info).setup().get();
        // The widget ID is looked up by name through ResourceTranslator.
        String text = ((TextView) infoScreen.findViewById(ResourceTranslator.getWidgetId("infoscreen_content"))).getText().toString();
        assertTrue(text, text.contains("userName: tester"));
        // Both the lookup and the middleware address must show the overridden base URL.
        assertTrue(text, text.contains("lookup server: " + server.baseUrl()));
        assertTrue(text, text.contains("middleware server: " + server.baseUrl()));
    }

    @Test
    public void updateDialogAppearsForANewerVersion() throws Exception {
        // Below the 300 that stopApp restores.
        DefaultOptions.VERSION = 299;
        final ValtevoAutonavi overview = start(null);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Update available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The update dialog must leave the overview open.
        assertFalse(overview.isFinishing());
    }

    @Test
    public void orderInsideABundleSurvivesReopeningAfterARestart() throws Exception {
        final ValtevoAutonavi overview = start(null);
        await(() -> Launcher.channelButtonsShow(overview));
        tap(overview, "Berlin Evenings");
        Intent bundle = shadowOf(overview).getNextStartedActivity();
        ActivityController<ValtevoAutonavi> inBundle = Robolectric.buildActivity(ValtevoAutonavi.class, bundle).setup();
        final ValtevoAutonavi children = inBundle.get();
        await(() -> screen(children).find("Street Food Markets") != null);
        drag(children, "Street Food Markets", "Museum Nights");
        // The bundle activity is torn down before the overview, as leaving the app would do.
        inBundle.pause().stop().destroy();
        quit();

        final ValtevoAutonavi again = start(null);
        await(() -> Launcher.channelButtonsShow(again));
        // The same bundle intent is reused, so the reopened screen shows the bundle whose order
        // was changed.
        final ValtevoAutonavi reopened = Robolectric.buildActivity(ValtevoAutonavi.class, bundle).setup().get();
        await(() -> screen(reopened).find("Museum Nights") != null && screen(reopened).find("Street Food Markets") != null);
        assertTrue(screen(reopened).find("Street Food Markets").x < screen(reopened).find("Museum Nights").x);
    }

    /** long press on one channel's button, drag it onto the other's place and drop it there */
    private static void drag(ValtevoAutonavi overview, String channel, String onto) throws Exception {
        PointF from = screen(overview).find(channel);
        PointF to = screen(overview).find(onto);
        // Holding DOWN for 700 ms of looper time makes the press long enough to start a drag.
        touch(overview, MotionEvent.ACTION_DOWN, from.x, from.y - 5);
        runLooper(700);
        // Ten even steps along x only, at the start's height: from x 100 to 300 the moves go 120,
        // 140, ..., 300, with 50 ms of looper time after each.
        for (int i = 1; i <= 10; i++) {
            touch(overview, MotionEvent.ACTION_MOVE, from.x + (to.x - from.x) * i / 10, from.y - 5);
            runLooper(50);
        }
        // The drop is at the target's own height; the 300 ms after it let the buttons settle.
        touch(overview, MotionEvent.ACTION_UP, to.x, to.y - 5);
        runLooper(300);
    }
}
