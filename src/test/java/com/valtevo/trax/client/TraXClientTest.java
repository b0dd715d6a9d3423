/*
 * Exercises the push client end to end against a StubServer that is started fresh before each
 * test. Each test first calls connect, which points the client's URLs at that server, starts the
 * PushPluginController singleton and a TraXClient with a GPS provider on its own worker thread. It
 * then reports a position, either as a simulated GPS fix or straight into the controller, and
 * polls with await until the listener has recorded the expected events. stopAll dereferences
 * client, gpsThread and ppc, so it only works after connect has run.
 */
package com.valtevo.trax.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.InfoCollector;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.GuiShareContentBlock;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.events.TextContentSnippet;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.client.android.positiontrack.AndroidGPSPositionProvider;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The push connection through TraXClient and the controller against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TraXClientTest {

    /**
     * Events currently known to the client, keyed by ID. The map is concurrent because listener
     * callbacks write it while await polls it from the test thread.
     */
    private final Map<String, IPushEvent> events = new ConcurrentHashMap<>();
    /**
     * Only the headline of each changed event is kept, so the change test can match on a new
     * headline.
     */
    private final List<String> changed = Collections.synchronizedList(new ArrayList<String>());
    private final IEventListener listener = new IEventListener() {
        public void handleNewEvent(IPushEvent e, IService s) {
            events.put(e.getID(), e);
        }

        public void handleEventRemoved(IPushEvent e, IService s) {
            events.remove(e.getID());
        }

        // The change type is ignored; any change to an event counts.
        public void handleEventChanged(IPushEvent e, IService s, byte type) {
            changed.add(e.getHeadline());
        }

        // Removals are applied before additions, so an event listed in both arrays ends up
        // present.
        public void handleBulkEventChange(IService s, IPushEvent[] removed, IPushEvent[] added) {
            for (IPushEvent e : removed) events.remove(e.getID());
            for (IPushEvent e : added) events.put(e.getID(), e);
        }
    };

    private StubServer server;
    private PushPluginController ppc;
    private TraXClient client;
    private SingleCPUThread gpsThread;

    @Before
    public void startServer() throws Exception {
        // start returns the server itself, so it can be assigned in one step.
        server = new StubServer().start();
    }

    @After
    public void stopAll() {
        // Teardown runs in reverse of connect: the client stops before its GPS thread dies, the
        // listener is removed before the controller stops, and the server goes last.
        client.stop();
        gpsThread.die();
        ppc.removeEventListener(listener);
        ppc.stop();
        server.stop();
    }

    private void connect(String base) {
        // The override is a static field that stays set across tests, so each connect sets it
        // again before the URLs are recomputed from it.
        DefaultOptions.SERVER_BASE_OVERRIDE = base;
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        // ppc is a singleton shared by all tests; stopAll removes this test's listener so it does
        // not collect events in later tests.
        ppc = PushPluginController.instance();
        ppc.init(null, new AndroidHttpRequestor2(), null, null);
        ppc.start();
        ppc.addEventListener(listener, null);
        client = new TraXClient(ppc, new AndroidHttpRequestor2());
        gpsThread = new SingleCPUThread();
        // The SingleCPUThread runs as a Runnable on a plain thread and stays alive until stopAll
        // calls die.
        new Thread(gpsThread).start();
        // The provider uses the Robolectric application context, whose LocationManager is the one
        // gpsFix drives.
        client.addPositionProvider(new AndroidGPSPositionProvider(client, gpsThread, RuntimeEnvironment.getApplication()));
        client.start();
    }

    /** a GPS fix at the test location through the GPS provider */
    private void gpsFix() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow first; the simulated fix is reported only through an
        // enabled provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // Location callbacks are posted to the main looper, so it must be idled before the fix
        // reaches the provider.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> serviceNames() {
        List<String> names = new ArrayList<>();
        for (IService s : ppc.getServicesCopy()) names.add(s.getName());
        return names;
    }

    /**
     * Polls every 50 ms for up to 15 s and fails with "timed out". An exception thrown by the
     * condition ends the test at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void positionBringsServicesAndNearEvents() throws Exception {
        connect(server.baseUrl());
        gpsFix();
        await(() -> events.containsKey("e101-1") && events.containsKey("e101-2") && events.containsKey("e102-1")
                && serviceNames().contains("City News") && serviceNames().contains("Cafe Corner"));
        // This is checked only after the await, so it shows the event is absent at that moment,
        // not that it can never arrive.
        assertFalse(events.containsKey("e101-3"));

        IPushEvent festival = events.get("e101-1");
        assertEquals("Music, food and a flea market all afternoon.", ((TextContentSnippet) festival.getContentSnippet()).getText());
        IContentBlock[] blocks = festival.getContent();
        assertEquals(6, blocks.length);
        assertEquals(server.baseUrl() + "/share/e101-1",
                ((GuiShareContentBlock) blocks[5]).getAction().getReferencedAction().getUrl());
        assertTrue(InfoCollector.getSystemInfo(ppc).contains("tracking url 0: " + server.baseUrl() + "/trax/track"));
    }

    @Test
    public void changedAndRemovedEventsArrive() throws Exception {
        connect(server.baseUrl());
        // Feeds the position straight into the controller, bypassing the GPS provider and the
        // simulated LocationManager.
        ppc.feedRealPosition(52.52, 13.405, 0, 20);
        await(() -> events.containsKey("e101-2"));
        server.putEvent("{\"id\":\"e101-1\",\"headline\":\"Changed\"}");
        server.removeEvent("e101-2");
        // The position is reported again after the stub's events change; the await then needs both
        // the new headline and the removal.
        ppc.feedRealPosition(52.52, 13.405, 0, 20);
        await(() -> changed.contains("Changed") && !events.containsKey("e101-2"));
    }

    @Test
    public void unreachableServerLeavesStatusOffline() throws Exception {
        int port = server.port();
        // The port is read before stopping, so connect targets an address where nothing listens
        // any more.
        server.stop();
        connect("http://127.0.0.1:" + port);
        ppc.feedRealPosition(52.52, 13.405, 0, 20);
        // This status object is fetched once and then polled, so its fields have to change in
        // place for the await to end.
        final IPluginStatus status = ppc.getCurrentStatus();
        // The mask tests only the bit with value 4; other error bits may be set as well.
        await(() -> (status.getErrorCode() & 4) != 0);
        assertFalse(status.getConnected());
        assertEquals(StringProvider.instance().getString((short) 18), status.getErrorMessage((byte) 4));
    }
}
