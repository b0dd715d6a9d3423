/*
 * Starts the whole app through its launcher activity against a local stub server and checks three
 * social features: the check-ins list of an event, the overview's friends page before and after a
 * login, and a notification for a new nearby event whose tap opens its detail screen. Before each
 * test, startApp points the static server and graph URLs at a fresh stub, sets the user name and
 * turns the friends page flag on. stopApp tears down the activity, the service and the server and
 * turns the flag off again. PushPluginController and Notificator are singletons that outlive a
 * test, so startApp detaches any earlier notificator before the launcher makes a new one. All
 * waiting goes through await, which polls a condition while running the looper.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import static com.valtevo.me.client_modules.android.Launcher.runLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.Launcher;
import com.valtevo.me.client_modules.android.ScreenText;
import com.valtevo.me.client_modules.android.ShadowClipCanvas;
import com.valtevo.me.client_modules.android.gui_client.Notificator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.ValtevoAutonavi;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.social.SocialController;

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

import stubserver.StubServer;

/**
 * Friends' check-ins (the check-ins list of an event, the overview's friends page) and event
 * notifications, with the app started from its launcher against stubs/server (account "tester").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClipCanvas.class)
public class FriendsCheckinsTest {

    /**
     * Fresh for each test; its baseUrl replaces both the server base and the graph URL, so login
     * requests also reach the stub.
     */
    private StubServer server;
    /**
     * Kept so stopApp can drive the overview through pause, stop and destroy.
     */
    private ActivityController<ValtevoAutonavi> controller;
    private ValtevoAutonavi overview;

    @Before
    public void startApp() throws Exception {
        server = new StubServer().start();
        // recomputeUrls must run after both overrides, since it re-derives the cached request URLs
        // from these static fields.
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        DefaultOptions.FACEBOOK_GRAPH_URL = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        PushPluginController.instance().setUserName("tester");
        // Static and shared with later tests, so stopApp sets it back to false.
        PluginOptions.ENABLE_FRIENDS_PAGE = true;
        // a fresh app process has no notificator yet (the launcher makes it): drop an earlier test's
        Notificator stale = Notificator.instance();
        // Null on the first test in the JVM; otherwise the earlier instance would still be
        // registered on the shared controller and would also receive this test's events.
        if (stale != null) {
            PushPluginController.instance().removeEventListener(stale);
            PushPluginController.instance().removePluginStatusListener(stale);
            stale.hideAllNotifications();
        }
        // The fix is in place before the overview is built; the notification test later moves it
        // by 0.0001 degrees of latitude.
        Launcher.giveFix(RuntimeEnvironment.getApplication(), Launcher.LAT, Launcher.LON);
        controller = Robolectric.buildActivity(ValtevoAutonavi.class).setup();
        overview = controller.get();
        // Every test starts only after the overview shows its channel buttons.
        await(() -> Launcher.channelButtonsShow(overview));
    }

    @After
    public void stopApp() {
        // The activity goes first, then the "GUI" service and the flag; the server stops last.
        controller.pause().stop().destroy();
        ValtevoService.stopService(false, "GUI");
        PluginOptions.ENABLE_FRIENDS_PAGE = false;
        server.stop();
    }

    /**
     * Checks the condition first, so an already true one returns at once; otherwise runs the
     * looper for 100 ms per round and fails with "timed out" once 30 s of uptime have passed.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = SystemClock.uptimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            runLooper(100);
        }
    }

    /**
     * Collects the texts of the whole window, from its decor view down.
     */
    private static ScreenText screen(Activity a) {
        return ScreenText.of(a.getWindow().getDecorView());
    }

    /**
     * The cast is needed to call fbLogin; the token is a fixed one known to the stub.
     */
    private static void logIn() {
        ((SocialController) PushPluginController.instance().getSocialController()).fbLogin("fb-token-tess");
    }

    /**
     * Searches a copy of the service list by name and returns the first match, or null while the
     * channel has not arrived yet.
     */
    private static IService root(String name) {
        for (IService s : PushPluginController.instance().getServicesCopy()) {
            if (name.equals(s.getName())) return s;
        }
        return null;
    }

    /**
     * Down at x 250, move to 150, up at 50, all at 80% of the window height with the same
     * timestamp, then 800 ms of looper time for the page change to settle.
     */
    private void swipeLeft() throws Exception {
        float y = overview.getWindow().getDecorView().getHeight() * 0.8f;
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 50}}) {
            overview.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], step[1], y, 0));
        }
        runLooper(800);
    }

    @Test
    public void checkinsListShowsFriendsCheckins() throws Exception {
        logIn();
        // The list screen reads the channel and the event from the controller, so both must be
        // loaded before it is built.
        await(() -> root("City News") != null && root("City News").getEvent("e101-1") != null);
        Intent intent = new Intent(overview, CheckinsListScreen.class);
        intent.putExtra(CheckinsListScreen.EXTRA_KEY_SERVICE, root("City News").getID());
        intent.putExtra(CheckinsListScreen.EXTRA_KEY_EVENT, "e101-1");
        // Channel by id, event by id, and the flag that puts the list screen in check-ins mode.
        intent.putExtra(CheckinsListScreen.EXTRA_KEY_CHECKINS, true);
        final CheckinsListScreen list = Robolectric.buildActivity(CheckinsListScreen.class, intent).setup().get();
        await(() -> screen(list).find("Fritz Friend") != null);
        // a check-in of someone who is no friend is not listed
        assertNull(screen(list).find("Sam Stranger"));
        // a list for a channel that is not there opens without failing
        intent.putExtra(CheckinsListScreen.EXTRA_KEY_SERVICE, 987654L);
        // Only the channel id differs; the test passes if building the screen does not throw.
        Robolectric.buildActivity(CheckinsListScreen.class, intent).setup();
    }

    @Test
    public void friendsPageShowsLoginPageThenFriendsCheckins() throws Exception {
        // Read from resources so the check does not depend on the language.
        final String login = overview.getString(com.valtevo.me.client_modules.android.R.string.login_now);
        swipeLeft();
        // Before the login the social status must report state 0 and the page must show the login
        // prompt.
        await(() -> PushPluginController.instance().getSocialController().getStatus().getFacebookState() == 0
                && screen(overview).find(login) != null);
        logIn();
        // Both friends' names must appear; the prompt must then be gone.
        await(() -> screen(overview).find("Fritz Friend") != null && screen(overview).find("Frieda Fern") != null);
        assertNull(screen(overview).find(login));
    }

    @Test
    public void newEventNotificationOpensItsDetailScreen() throws Exception {
        // A new event on channel 104 close to the launcher's coordinates. After the fix moves, the
        // test waits for exactly one notification, with the ticker showing channel and headline
        // joined by a colon.
        server.putEvent("{\"id\":\"x1\",\"channel\":104,\"lat\":52.521,\"lon\":13.406,\"headline\":\"Pop-up gig\"}");
        Launcher.giveFix(RuntimeEnvironment.getApplication(), Launcher.LAT + 0.0001, Launcher.LON);
        final NotificationManager nm = (NotificationManager) overview.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).size() == 1
                && "Live Music: Pop-up gig".equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).tickerText)));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Robolectric records the started activity instead of running it, so the test reads the
        // intent from the application's shadow and builds the detail screen from it.
        n.contentIntent.send();
        runLooper(100);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailScreen.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the event id in the "startEvent" extra.
        assertEquals("x1", detail.getStringExtra("startEvent"));
        final DetailScreen screen = Robolectric.buildActivity(DetailScreen.class, detail).setup().get();
        await(() -> screen(screen).find("Pop-up gig") != null);
    }
}
