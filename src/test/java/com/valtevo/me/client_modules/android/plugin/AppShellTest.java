/*
 * Tests the app shell against a stub backend: the backend kept running while a client remains and
 * put to sleep with the GUI, the background notification, the header's warning rows, and core
 * strings in the device locale. startServer points the core at a new stub server before each test,
 * and stopAll stops the "widget" and "GUI" clients and the server afterwards. Tests wait on the
 * core through await, which polls a condition while idling the main looper.
 */
package com.valtevo.me.client_modules.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.Launcher;
import com.valtevo.me.client_modules.android.R;
import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.ValtevoAutonavi;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.AServiceConfiguration;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PluginStatus;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The app shell: the backend started and stopped for its clients, the header's warnings, the core strings. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start();
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        // Cleared so that stopping the service in stopAll does not take the exit path this flag
        // controls.
        AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END = false;
    }

    @After
    public void stopAll() {
        ValtevoService.stopService(false, "widget");
        ValtevoService.stopService(false, "GUI");
        server.stop();
    }

    /**
     * Polls every 50 ms and idles the main looper between checks, failing after 15 seconds; unlike
     * the widget test's helper it delivers no recorded service starts.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void backendRunsWhileAClientIsLeftAndSleepsWithTheGui() throws Exception {
        // The GUI is created and started but not yet resumed when the backend is asked to start.
        ActivityController<ValtevoControlActivity> gui = Robolectric.buildActivity(ValtevoControlActivity.class).create().start();
        PluginControl.startValtevoBackendAsynch(gui.get());
        // the core keeps an earlier test's channels until it starts again
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        final PushPluginController ppc = PushPluginController.instance();
        await(() -> Arrays.stream(ppc.getServicesCopy()).anyMatch(s -> "City News".equals(s.getName())));
        final IPluginStatus status = ppc.getCurrentStatus();

        // Resume keeps the core awake; after a pause, two seconds of main-looper time must pass
        // before sleep mode shows, and the next resume wakes it again.
        gui.resume();
        assertFalse(status.isInSleepMode());
        gui.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(status.isInSleepMode());
        gui.resume();
        assertFalse(status.isInSleepMode());

        // A second client, tagged "widget", with its own minimal awake state keeps the backend
        // alive after the GUI stops.
        ValtevoService.startService(gui.get(), new AServiceConfiguration("widget") {
            public byte getMinimalAwakeState() {
                return 2;
            }
        });
        PluginControl.stopValtevoBackendAsynch(gui.get());
        // With that client left, stopping for the GUI only hibernates the core, so no service stop
        // is recorded.
        await(() -> status.isHibernating());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // Stopping the last client returns true and records the stop of ValtevoService itself.
        assertTrue(ValtevoService.stopService(false, "widget"));
        assertEquals(ValtevoService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void inTheBackgroundWithAnActiveChannelTheStillRunningNotificationShows() throws Exception {
        // Gives a position fix before the overview screen starts.
        Launcher.giveFix(RuntimeEnvironment.getApplication(), Launcher.LAT, Launcher.LON);
        ActivityController<ValtevoAutonavi> overview = Robolectric.buildActivity(ValtevoAutonavi.class).setup();
        final PushPluginController ppc = PushPluginController.instance();
        await(() -> Arrays.stream(ppc.getServicesCopy()).anyMatch(s -> "City News".equals(s.getName())));
        IService news = Arrays.stream(ppc.getServicesCopy()).filter(s -> "City News".equals(s.getName())).findFirst().get();
        // The awake lock taken here is released at the end of the test, so it does not reach later
        // tests.
        ppc.setAwakeLocks(news, (byte) 16);
        final NotificationManager notifications = (NotificationManager) overview.get().getSystemService(Context.NOTIFICATION_SERVICE);
        final String running = String.format(overview.get().getString(R.string.notification_running_in_background), ValtevoApplication.getAppName());
        // the user taps the event alert that holds the notification's place
        await(() -> shadowOf(notifications).size() == 1);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        // Paused with the channel still locked awake, two seconds on, the single notification must
        // carry the still-running ticker text.
        overview.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Callable<Boolean> stillRunning = () -> shadowOf(notifications).size() == 1 && running.equals(shadowOf(notifications).getAllNotifications().get(0).tickerText);
        await(stillRunning);
        // Coming back to the foreground removes the notification.
        overview.resume();
        await(() -> shadowOf(notifications).size() == 0);
        // an event alert cancelled with its event frees the place as well
        server.putEvent("{\"id\":\"x1\",\"channel\":102,\"lat\":52.5226,\"lon\":13.402,\"headline\":\"Tasting\"}");
        await(() -> shadowOf(notifications).size() == 1);
        server.removeEvent("x1");
        await(() -> shadowOf(notifications).size() == 0);
        overview.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(stillRunning);
        overview.resume();
        await(() -> shadowOf(notifications).size() == 0);
        ppc.clearAwakeLocks(news, (byte) 16);
    }

    @Test
    public void headerShowsWarningRowsWhileSourcesOrConnectionAreMissing() {
        Activity a = Robolectric.buildActivity(Activity.class).create().start().resume().visible().get();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // Both position providers off and no data connection must show both warning rows.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PushPluginController ppc = PushPluginController.instance();
        PluginStatus status = (PluginStatus) ppc.getCurrentStatus();
        status.setDataConnectionAvailable(false);

        IHeader header = PluginOptions.getHeaderFactory().createHeader(a);
        a.setContentView(header.getView());
        header.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup rows = (ViewGroup) header.getView().findViewById(R.id.header_warn_rows);
        // The first row warns of a missing position source and the second of a missing connection.
        HideRow noPosSource = (HideRow) rows.getChildAt(0);
        HideRow noConnection = (HideRow) rows.getChildAt(1);
        assertFalse(noPosSource.isHidden());
        assertFalse(noConnection.isHidden());

        // Only GPS comes back while the network provider stays off, so one enabled provider is
        // enough to hide the position row.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        status.setDataConnectionAvailable(true);
        // The header reads the new state on the pause and resume that follow this status change.
        ppc.statusChanged();
        header.onPause();
        header.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(noPosSource.isHidden());
        assertTrue(noConnection.isHidden());
        // a picture replaced before it loaded and work queued before cleanUp leave the header alone
        header.showImage("local://aq_icon.png");
        header.showImage("local://aq_icon_con.png");
        header.showLoading();
        header.cleanUp();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private listener list of the first picture through reflection; the header must
        // no longer be in it after cleanUp.
        assertFalse(ReflectionHelpers.<java.util.List<?>>getField(ppc.getPictureController().getPicture("local://aq_icon.png"), "listeners").contains(header));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void coreStringsComeFromTheResourcesInTheDeviceLocale() {
        // The app name is set before the core strings are rebuilt, so strings built from it use
        // "TestApp".
        ValtevoApplication.setAppName("TestApp");
        ValtevoApplication.resetCoreStrings();
        assertEquals("fr", DefaultOptions.LANGUAGE_CODE);
        assertEquals("CA", DefaultOptions.COUNTRY_CODE);
        Context c = RuntimeEnvironment.getApplication();
        // The core string with id 8 must equal the kilometer resource in this locale, and id 16
        // the dashboard text formatted with the app name.
        assertEquals(c.getString(R.string.kilometer), StringProvider.instance().getString((short) 8));
        assertEquals(String.format(c.getString(R.string.init_pre_dashboard), "TestApp"),
                StringProvider.instance().getString((short) 16));
    }
}
