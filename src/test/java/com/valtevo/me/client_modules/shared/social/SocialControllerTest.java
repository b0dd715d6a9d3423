/*
 * Tests the SocialController that PushPluginController hands out, against the stub server, with
 * the graph URL also pointed at it. Each test gets a fresh storage map, request log and list of
 * event change types. initCore builds the controller but does not start it, so a test can store a
 * login token first and then start. loggedInAt brings a test to a logged-in state with one server
 * event in a subscribed service and its social info loaded; the checkin, attend and comment tests
 * act on that event and poll until its social info or the recorded change types show the result.
 */
package com.valtevo.me.client_modules.shared.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.valtevo.me.client_modules.android.R;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.social.ValtevoLoginDialog;

import com.valtevo.me.client_modules.shared.CoreFixture;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The social jobs through PushPluginController's SocialController against stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialControllerTest {

    private static StubServer server;

    private final Map<String, byte[]> storage = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Change types from the listener loggedInAt registers; synchronized since they may arrive on
     * the core's threads.
     */
    private final List<Byte> changes = Collections.synchronizedList(new ArrayList<Byte>());
    private PushPluginController ppc;
    private SocialController social;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new StubServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void initCore() {
        // Set before the core is built, so social requests that use the graph URL go to the stub.
        DefaultOptions.FACEBOOK_GRAPH_URL = server.baseUrl();
        ppc = CoreFixture.initCore(server.baseUrl(), storage, requests);
        social = (SocialController) ppc.getSocialController();
    }

    @After
    public void stopCore() {
        ppc.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Writes the login record under the controller's storage key before start, so the controller
     * finds the token when it starts.
     */
    private void storeToken(String token) {
        Login stored = new Login();
        stored.setAccessToken(token);
        storage.put(SocialController.STORAGE_KEY_LOGIN, stored.write());
    }

    /** logged in as Tess, near the test location, with the server's event in a service of the core */
    private IPushEvent loggedInAt(String eventId, String headline) throws Exception {
        storeToken("fb-token-tess");
        ppc.start();
        // Feeds a position before any social step; checkinTooFarAwayIsReported later moves it far
        // away.
        ppc.feedRealPosition(52.52, 13.405, 0, 20);
        String reply = new AndroidHttpRequestor2().httpRequestGET(server.baseUrl() + "/trax/track?traxUsername=tester")[0];
        org.json.JSONArray subs = new org.json.JSONObject(reply).getJSONArray("subscriptions");
        PersonalService[] ps = new PersonalService[subs.length()];
        long subscription = 0;
        for (int i = 0; i < ps.length; i++) {
            ps[i] = new PersonalService(subs.getJSONObject(i).getLong("id"), subs.getJSONObject(i).getInt("transaction"));
            // An event id of the form "e" + channel + "-..." picks its subscription: "e101-1"
            // starts with "e101", so the entry with channel 101 is chosen; if none matches,
            // subscription stays 0.
            if (eventId.startsWith("e" + subs.getJSONObject(i).getLong("channel"))) subscription = ps[i].getSubscriptionId();
        }
        ppc.handleSubscriptions(ps);
        await(() -> !ppc.getCurrentStatus().isWaitingForChannelMetadata());
        // Delivers the event into that service as if the server had sent it.
        ppc.handleResults(subscription, new PushEvent[] {new PushEvent(eventId, subscription, headline, 1, null)}, new String[0]);
        IService service = ppc.getServiceToId(subscription);
        // Records only change types, and only for this service.
        ppc.addEventListener(new IEventListener() {
            public void handleNewEvent(IPushEvent e, IService s) {
            }

            public void handleEventRemoved(IPushEvent e, IService s) {
            }

            public void handleEventChanged(IPushEvent e, IService s, byte changeType) {
                changes.add(changeType);
            }

            public void handleBulkEventChange(IService s, IPushEvent[] removed, IPushEvent[] added) {
            }
        }, service);
        final IPushEvent event = service.getEvent(eventId);
        // Asks the core to complete the event; the wait below ends once its social info reports a
        // nonzero like state.
        ppc.requestPushEventCompletion(event);
        await(() -> event.getSocialInfo().getLikeState() != 0);
        return event;
    }

    @Test
    public void storedTokenIsCheckedWithGraph() throws Exception {
        storeToken("fb-token-unknown");
        ppc.start();
        // An unknown token ends in state 0 with the stored login's access token cleared.
        await(() -> social.getStatus().getFacebookState() == 0);
        assertEquals(null, ((Login) social.getLocalFbContact()).getAccessToken());

        ppc.stop();
        storeToken("fb-token-tess");
        ppc.start();
        // A known token reaches state 2, and the local contact gets the stub's name and ID.
        await(() -> social.getStatus().getFacebookState() == 2);
        assertEquals("Tess Tester", social.getLocalFbContact().getName());
        assertEquals("100001", social.getLocalFbContact().getID());
        final IService friends = ppc.getServicesWithTag("friendsCheckin")[0];
        // The friends' check-ins arrive in the service tagged friendsCheckin; two are awaited.
        await(() -> friends.getEvents().length == 2);
        IFriendCheckinResult first = (IFriendCheckinResult) friends.getEvents()[0];
        // The order of the two results isn't fixed, so the first result's user ID picks which name
        // is expected.
        assertEquals(first.getUserId().equals("100002") ? "Fritz Friend" : "Frieda Fern", social.getContactByID(first.getUserId()).getName());
    }

    @Test
    public void appIdIsFetchedOnceARealPositionExists() throws Exception {
        // The singleton may keep a position from an earlier test, so the private field is cleared
        // by reflection, along with any fetched app ID.
        Field position = PushPluginController.class.getDeclaredField("latestRealPosition");
        position.setAccessible(true);
        position.set(ppc, null);
        ((SocialStatus) social.getStatus()).setFetchedAppId(null);
        ppc.start();
        // Gives the started core 300 ms; without a position it has neither fetched an app ID nor
        // sent a fetchappid request.
        Thread.sleep(300);
        assertFalse(((SocialStatus) social.getStatus()).hasFetchedAppId());
        assertFalse(requests.toString().contains("fetchappid"));

        // The first real position starts the fetch; the stored ID must equal the stub's answer.
        ppc.feedRealPosition(52.52, 13.405, 0, 20);
        await(() -> ((SocialStatus) social.getStatus()).hasFetchedAppId());
        assertEquals("424242424242", ((SocialStatus) social.getStatus()).getFetchedAppId());
    }

    @Test
    public void checkinWithMessageReachesServer() throws Exception {
        final IPushEvent event = loggedInAt("e101-1", "Street festival on Alexanderplatz");
        assertEquals(0, event.getSocialInfo().isCheckedIn());

        social.checkin(event, "Dancing!");
        // The check-in shows on the event, as a change of type 1, and in the user's status under
        // the event's headline.
        await(() -> event.getSocialInfo().isCheckedIn() == 1);
        assertTrue(changes.contains((byte) 1));
        assertEquals("Street festival on Alexanderplatz", social.getStatus().getUserCheckinAttendInfo().getUserCheckinPlaceName());
        // The stub's wall for the local contact's ID, read with a plain requestor, must hold the
        // check-in message.
        String wall = new AndroidHttpRequestor2().httpRequestGET(server.baseUrl() + "/ug/browsethewall/100001")[0];
        assertTrue(wall, wall.contains("Dancing!"));
    }

    @Test
    public void attendYesIsStoredAndCounted() throws Exception {
        final IPushEvent event = loggedInAt("e104-1", "Jazz in the park");
        // Yes-count before attending, so the check below holds however many the stub already has.
        final int yes = event.getSocialInfo().getAttendCount((byte) 1);

        social.attend(event, (byte) 1);
        await(() -> event.getSocialInfo().isAttended() == 1);
        // One more yes after attending, and a change of type 2 recorded.
        assertEquals(yes + 1, event.getSocialInfo().getAttendCount((byte) 1));
        assertTrue(changes.contains((byte) 2));
    }

    @Test
    public void checkinTooFarAwayIsReported() throws Exception {
        final IPushEvent event = loggedInAt("e101-1", "Street festival on Alexanderplatz");
        final List<Byte> errors = Collections.synchronizedList(new ArrayList<Byte>());
        // Notifier codes go into errors; the message is dropped.
        social.setSocialNotifier((code, message) -> errors.add(code));
        // Moves the position far from the one loggedInAt fed before checking in; the first code
        // reported must then be 3.
        ppc.feedRealPosition(48.1351, 11.582, 0, 20);

        social.checkin(event, "From Munich");
        await(() -> errors.size() > 0);
        assertEquals(Byte.valueOf((byte) 3), errors.get(0));
    }

    @Test
    public void commentDialogPostsOnTheSessionsEvent() throws Exception {
        final IPushEvent event = loggedInAt("e102-1", "Two-for-one espresso");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceTranslator.initExplicitly(a);
        // The dialog is given only the activity; the event reaches it through PostSession, which
        // is started first.
        PostSession.start(event);
        CommentDialog dialog = new CommentDialog(a);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.txt)).setText("Great cheesecake");
        dialog.findViewById(R.id.but_submit).performClick();
        // Polls until the first comment on the event carries the typed text.
        await(() -> event.getSocialInfo().getComments().length > 0 && event.getSocialInfo().getComments()[0].getMessage().equals("Great cheesecake"));
        assertTrue(changes.contains((byte) 3));
    }

    @Test
    public void valtevoLoginWithoutEmailSendsNothing() throws Exception {
        ppc.start();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceTranslator.initExplicitly(a);
        ValtevoLoginDialog dialog = new ValtevoLoginDialog(a);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.login_password)).setText("test1234");
        // Only the password is filled; the click leaves the email field with the mandatory-field
        // hint as its error.
        dialog.findViewById(R.id.but_valtevo_login).performClick();
        assertEquals(a.getString(R.string.mandatory_field_hint), String.valueOf(((EditText) dialog.findViewById(R.id.login_email)).getError()));
        // A marker on the core's thread, so any request the click queued would be logged before
        // it; none may be a register request.
        ppc.getPPCThread().execute(() -> requests.add("done"));
        await(() -> requests.contains("done"));
        assertFalse(requests.toString().contains("register.json"));
    }
}
