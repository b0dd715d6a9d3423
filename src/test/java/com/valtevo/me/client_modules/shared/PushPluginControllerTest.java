/*
 * Runs PushPluginController against a local stub server started once per class, with a fresh
 * storage map, request log and started controller for each test. Asynchronous results are awaited
 * by polling a condition every 20 ms for up to 10 seconds, or taken from blocking queues that the
 * callbacks fill. The tests cover the update check, login, preview codes, alien account
 * registration, channel metadata and bundles, favourites across a restart, and the order in which
 * event listeners hear of new, changed, bulk and removed events. subscribe feeds the core the
 * subscription list from the stub's tracking endpoint.
 */
package com.valtevo.me.client_modules.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The core's jobs through PushPluginController against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushPluginControllerTest {

    /**
     * Shared by all tests in the class: started before the first and stopped after the last.
     */
    private static StubServer server;

    private final Map<String, byte[]> storage = new HashMap<>();
    /**
     * Synchronized because the requestor adds URLs from the core's threads while the test thread
     * reads the list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private PushPluginController ppc;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startCore() {
        ppc = CoreFixture.initCore(server.baseUrl(), storage, requests);
        ppc.start();
    }

    @After
    public void stopCore() {
        ppc.stop();
        // Puts back the version updateCheckReportsNewerVersion lowers, so the next test does not
        // start with it.
        DefaultOptions.VERSION = 300;
    }

    /**
     * Returns once the condition is true; an exception from the condition ends the wait and fails
     * the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails only when the condition is still false after the deadline; a condition true on
            // its first call returns without sleeping.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** hands the core the tester's subscriptions as the tracking server sends them, and waits for their metadata */
    private void subscribe() throws Exception {
        // Fetched with a plain requestor, not the core's, so this request is not recorded in
        // requests.
        String reply = new AndroidHttpRequestor2().httpRequestGET(server.baseUrl() + "/trax/track?traxUsername=tester")[0];
        org.json.JSONArray subs = new org.json.JSONObject(reply).getJSONArray("subscriptions");
        PersonalService[] ps = new PersonalService[subs.length()];
        for (int i = 0; i < ps.length; i++) {
            // Each PersonalService takes the entry's id and transaction; other fields of the reply
            // are not read here.
            ps[i] = new PersonalService(subs.getJSONObject(i).getLong("id"), subs.getJSONObject(i).getInt("transaction"));
        }
        ppc.handleSubscriptions(ps);
        // Services get their names only once the channel metadata arrives, so this waits until the
        // status no longer reports waiting for it.
        await(() -> !ppc.getCurrentStatus().isWaitingForChannelMetadata());
    }

    private static IService serviceNamed(IService[] services, String name) {
        for (IService s : services) {
            // Returns the first service with exactly that name, or null if none has it.
            if (name.equals(s.getName())) return s;
        }
        return null;
    }

    @Test
    public void updateCheckReportsNewerVersion() throws Exception {
        // Restarts with the local version one below the 300 the test expects back, so the check at
        // start finds a newer one.
        ppc.stop();
        DefaultOptions.VERSION = 299;
        ppc.start();
        await(() -> ppc.getCurrentStatus().isUpdateAvailable());
        assertEquals(300, ppc.getCurrentStatus().getUpdateVersion());
    }

    @Test
    public void loginReportsWrongPassword() throws Exception {
        // Room for both answers; String.valueOf turns a null error, the success case, into "null".
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(2);
        ppc.login("tester@example.org", "wrong", error -> results.add(String.valueOf(error)));
        ppc.login("tester@example.org", "test1234", error -> results.add(String.valueOf(error)));
        // Answers are taken in call order: the wrong password's message first, then null for the
        // right one.
        assertEquals("Wrong e-mail or password.", results.poll(10, TimeUnit.SECONDS));
        assertEquals("null", results.poll(10, TimeUnit.SECONDS));
        assertTrue(requests.stream().noneMatch(u -> u.contains("passwrd")));
    }

    @Test
    public void previewCodeWithSpacedNameUnlocks() throws Exception {
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        // A device name with a space; a null error within 20 seconds means the code was accepted.
        ppc.addPreviewCode("My Phone", "PREVIEW-105", error -> results.add(String.valueOf(error)));
        assertEquals("null", results.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void alienRegistrationHappensOnce() throws Exception {
        ppc.registerAlienAccount("alien-42");
        ppc.registerAlienAccount("alien-42");
        await(() -> requests.stream().anyMatch(u -> u.contains("register.json")));
        // Restarted on the same storage map, then asked once more for the same account.
        ppc.stop();
        ppc.start();
        ppc.registerAlienAccount("alien-42");
        // Queues a marker behind the third call's work on the core's thread; once it shows up,
        // that work has had its turn, as long as the thread runs tasks in order.
        ppc.getPPCThread().execute(() -> requests.add("done"));
        await(() -> requests.contains("done"));
        // Three calls and one restart give exactly one register request.
        assertEquals(1, requests.stream().filter(u -> u.contains("register.json")).count());
    }

    @Test
    public void annotationNamesServicesAndEndsWaiting() throws Exception {
        assertTrue(ppc.getCurrentStatus().isWaitingForChannelMetadata());
        subscribe();
        IService bundle = serviceNamed(ppc.getServicesCopy(), "Berlin Evenings");
        assertNotNull(serviceNamed(ppc.getServicesCopy(), "City News"));
        // The bundle carries two child services, and one of them appears only inside it, not at
        // the top level.
        assertEquals(2, bundle.getChildServices().length);
        assertNotNull(serviceNamed(bundle.getChildServices(), "Museum Nights"));
        assertNull(serviceNamed(ppc.getServicesCopy(), "Museum Nights"));
    }

    @Test
    public void favouriteSurvivesRestartAndUnfavouriteRemoves() throws Exception {
        subscribe();
        IService news = serviceNamed(ppc.getServicesCopy(), "City News");
        // Adds one event, f1, to the news service as a result from the server would.
        ppc.handleResults(news.getID(), new PushEvent[] {new PushEvent("f1", news.getID(), "Fav", 1, new Coord(52.52, 13.4))}, new String[0]);
        IPushEvent event = news.getEvent("f1");
        ppc.setEventAsFavorite(event, true);
        assertTrue(event.isFavorite());
        // Favouriting puts the event in the service tagged favs, with the same headline.
        assertEquals("Fav", ppc.getServicesWithTag("favs")[0].getEvent("f1").getHeadline());

        ppc.stop();
        ppc.start();
        // Read again after the restart, from the same storage map; the restored event keeps its
        // favourite flag and headline.
        final IService favs = ppc.getServicesWithTag("favs")[0];
        IPushEvent restored = favs.getEvent("f1");
        assertTrue(restored.isFavorite());
        assertEquals("Fav", restored.getHeadline());

        ppc.setEventAsFavorite(restored, false);
        // Polled, since the removal from favs may land after setEventAsFavorite returns.
        await(() -> favs.getEvents().length == 0);
    }

    @Test
    public void eventListenersGetResultsThroughBothMultiplexers() throws Exception {
        subscribe();
        IService news = serviceNamed(ppc.getServicesCopy(), "City News");
        long id = news.getID();
        final List<String> perService = new ArrayList<>();
        final List<String> global = new ArrayList<>();
        ppc.addEventListener(new Recorder(perService), news);
        Recorder globalRecorder = new Recorder(global);
        // Registered with a null service, this listener hears about events in every service.
        ppc.addEventListener(globalRecorder, null);

        ppc.handleResults(id, new PushEvent[] {new PushEvent("a", id, "A", 1, null)}, new String[0]);
        // Same id a with a new headline and number is reported as a change, not as a new event.
        ppc.handleResults(id, new PushEvent[] {new PushEvent("a", id, "A2", 2, null)}, new String[0]);
        // Adding b and c while removing a in one call gives one bulk report, "bulk -A2 +B+C".
        ppc.handleResults(id, new PushEvent[] {new PushEvent("b", id, "B", 3, null), new PushEvent("c", id, "C", 4, null)},
                new String[] {"a"});
        // Removing b alone gives a single removed report; c is left, hence one event at the end.
        ppc.handleResults(id, new PushEvent[0], new String[] {"b"});

        List<String> expected = List.of("new A", "changed A2", "bulk -A2 +B+C", "removed B");
        // The lists are read right after the calls, so each listener must have been told before
        // handleResults returned.
        assertEquals(expected, perService);
        assertEquals(expected, global);
        assertEquals(1, news.getEvents().length);
    }

    private static class Recorder implements IEventListener {
        private final List<String> log;

        Recorder(List<String> log) {
            this.log = log;
        }

        public void handleNewEvent(IPushEvent e, IService in) {
            log.add("new " + e.getHeadline());
        }

        public void handleEventRemoved(IPushEvent e, IService in) {
            log.add("removed " + e.getHeadline());
        }

        public void handleEventChanged(IPushEvent e, IService in, byte changeType) {
            log.add("changed " + e.getHeadline());
        }

        /**
         * Writes removed headlines with '-', a space, then added ones with '+': removed A2 and
         * added B and C give "bulk -A2 +B+C".
         */
        public void handleBulkEventChange(IService in, IPushEvent[] removed, IPushEvent[] added) {
            StringBuilder b = new StringBuilder("bulk ");
            for (IPushEvent e : removed) b.append('-').append(e.getHeadline());
            b.append(' ');
            for (IPushEvent e : added) b.append('+').append(e.getHeadline());
            log.add(b.toString());
        }
    }
}
