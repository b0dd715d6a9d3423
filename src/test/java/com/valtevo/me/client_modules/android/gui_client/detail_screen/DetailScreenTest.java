/*
 * Opens DetailScreen for services served by a StubServer built fresh for each test and checks its
 * rows, buttons and gestures. Before each test the server gets an extra event e102-1, the app's
 * URLs and FACEBOOK_GRAPH_URL point at it, the service starts and a position is fed; afterwards
 * activity, service and server stop in that order. Tests find services with a polling await, build
 * the activity with serviceId and startEvent extras, and reach the list's rows through the private
 * fields pages, currentIndex, page, list, view and lastPaintTop. Every tap goes to the
 * VerticalFlipView under back_spacer and is followed by a draw, which lays the rows out again.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.R;
import com.valtevo.me.client_modules.android.ShadowClipCanvas;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.TextDominatedRenderer;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.ActionBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.EventTitleRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.InPlaceCheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.InPlaceEventBlockRenderer;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.flipview.VerticalFlipView;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;

import java.util.ArrayList;
import java.util.List;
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

/** The event detail screen with the backend from stubs/server. */
@RunWith(RobolectricTestRunner.class)
// tall enough that the rows tapped by place lie on screen
@Config(shadows = ShadowClipCanvas.class, qualifiers = "h700dp")
public class DetailScreenTest {

    /**
     * One server per test, unlike OverviewTest, so events put here never reach another test.
     */
    private StubServer server;
    private ActivityController<DetailScreen> controller;
    private DetailScreen screen;

    @Before
    public void startBackend() throws Exception {
        server = new StubServer().start();
        // the cafe's event gets every row the page shows
        server.putEvent("{\"id\":\"e102-1\",\"blocks\":[{\"type\":3,\"text\":\"Second espresso free.\"},"
                + "{\"type\":6,\"address\":\"Rosenthaler Strasse 7\",\"zip\":\"10119\",\"city\":\"Berlin\",\"country\":\"DE\"},"
                + "{\"type\":5,\"label\":\"Call the cafe\",\"action\":{\"type\":1,\"label\":\"Call the cafe\",\"url\":\"tel:+4930123456\"}},"
                + "{\"type\":9,\"rangesMin\":[[-60,240]],\"datesMin\":[-60]},{\"type\":7,\"label\":\"Tell a friend\",\"url\":\"/share/e102-1\"}]}");
        // Both overrides are set before recomputeUrls picks them up.
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        DefaultOptions.FACEBOOK_GRAPH_URL = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        // Set before startService, so it is in force when stopAll stops the service.
        AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END = false;
        ValtevoService.startService(RuntimeEnvironment.getApplication(), new GuiServiceConfiguration());
        // The same coordinates as Launcher.LAT and Launcher.LON.
        PushPluginController.instance().feedRealPosition(52.52, 13.405, 0, 20);
    }

    @After
    public void stopAll() {
        // The activity goes before the service, and the server last, so nothing still running
        // calls a stopped server.
        if (controller != null) controller.pause().stop().destroy();
        ValtevoService.stopService(false, "GUI");
        server.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Wall-clock time, 15 s: idle() runs the tasks already due without moving Robolectric's
        // clock, and the 50 ms real sleep gives the app's other threads time, so about 300 rounds
        // at most.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Waits until a service with that name has exactly that many events; the array lets the lambda
     * hand the match out, and with duplicate names the last match wins.
     */
    private static IService service(final String name, final int events) throws Exception {
        final IService[] found = new IService[1];
        await(() -> {
            for (IService s : PushPluginController.instance().getServicesCopy()) {
                if (name.equals(s.getName()) && s.getEvents().length == events) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private ActivityController<DetailScreen> build(IService service, String startEvent) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailScreen.class);
        intent.putExtra("serviceId", service.getID());
        intent.putExtra("startEvent", startEvent);
        // Stored in controller, so stopAll tears the activity down even when a test drives the
        // lifecycle by hand; a null startEvent still goes in as an extra.
        return controller = Robolectric.buildActivity(DetailScreen.class, intent);
    }

    private void open(IService service) {
        open(service, null);
    }

    private void open(IService service, String startEvent) {
        screen = build(service, startEvent).setup().get();
        draw();
    }

    /** paints the screen once, which lays out the pages and their rows */
    private void draw() {
        // Idling first runs what setup posted; the second idle runs what the draw itself posted.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first, each parent before its children, collecting the text of every TextView, buttons
     * included.
     */
    private static void texts(View v, List<String> into) {
        if (v instanceof TextView) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
        }
    }

    private List<String> rowTexts() {
        List<String> all = new ArrayList<>();
        // Only the content_spacer subtree, the rows of the current page.
        texts(screen.findViewById(R.id.content_spacer), all);
        return all;
    }

    @SuppressWarnings("unchecked")
    private DynamicListView list() {
        // The page shown is the one stored in pages under currentIndex; renaming any of these
        // private fields breaks this lookup.
        Object page = ((java.util.Map<Integer, Object>) ReflectionHelpers.getField(screen, "pages"))
                .get(ReflectionHelpers.<Integer>getField(screen, "currentIndex"));
        return ReflectionHelpers.getField(ReflectionHelpers.getField(page, "page"), "list");
    }

    /**
     * The first row of that type, or an AssertionError naming the type when none exists.
     */
    private IDynamicListRow row(Class<?> type) {
        for (IDynamicListRow r : list().getRows()) {
            if (type.isInstance(r)) return r;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private VerticalFlipView flipView() {
        // Only the direct children of back_spacer are searched.
        ViewGroup back = screen.findViewById(R.id.back_spacer);
        for (int i = 0; i < back.getChildCount(); i++) {
            if (back.getChildAt(i) instanceof VerticalFlipView) return (VerticalFlipView) back.getChildAt(i);
        }
        throw new AssertionError("no flip view");
    }

    private void touch(int action, long down, float y) {
        // x stays at 100 and only y changes; the given down time ties every event of one gesture
        // together, and the draw after each applies the scroll.
        flipView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0));
        draw();
    }

    /** a tap on the middle of the row, as the list lays it out */
    private void tap(IDynamicListRow r) {
        // Rows with top 200 and bottom 300 are tapped at (100, 250).
        tap(100, (r.getTopY() + r.getBottomY()) / 2f);
    }

    /** a tap on the middle of a control inside the row's view, at its place on screen */
    private void tap(IDynamicListRow r, int controlId) throws Exception {
        // an opened row scrolls to its place, and new social data add the rows again with an
        // animation: the tap waits till the rows stand still
        final String[] places = {""};
        // The signature is the scroll offset plus every row's bounds, such as "0 0:120 120:260".
        // The rows count as still once two rounds 150 ms apart give the same signature with no
        // fling running; places starts empty, so at least two rounds run.
        await(() -> {
            Thread.sleep(150);
            draw();
            StringBuilder now = new StringBuilder().append(list().getCurrentYOffset());
            for (IDynamicListRow row : list().getRows()) now.append(' ').append(row.getTopY()).append(':').append(row.getBottomY());
            boolean still = now.toString().equals(places[0]);
            places[0] = now.toString();
            return still && ReflectionHelpers.getField(list(), "flingSpeedInterpolator") == null;
        });
        View rowView = ReflectionHelpers.getField(r, "view"), control = rowView.findViewById(controlId);
        // where the row was last painted, as the row itself places a touch
        float x = control.getWidth() / 2f, y = ReflectionHelpers.<Integer>getField(r, "lastPaintTop") + control.getHeight() / 2f;
        for (View v = control; v != rowView; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        tap(x, y);
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // within the 300 ms that a click may take
        flipView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN.
        flipView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        draw();
    }

    private View viewOf(Class<?> rowType) {
        // The row's own view, read from its private field view.
        return ReflectionHelpers.getField(row(rowType), "view");
    }

    @Test
    public void eventPageShowsTitleTextAddressActionAndAttendance() throws Exception {
        open(service("Cafe Corner", 1));
        List<String> texts = rowTexts();
        assertTrue(texts.toString(), texts.contains("Two-for-one espresso"));
        assertTrue(texts.contains("Second espresso free."));
        assertTrue(texts.contains("Rosenthaler Strasse 7\n10119 Berlin, DE"));
        // The distance row reads "within N yd" for whatever N is computed.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("within \\d+ yd")));
        assertTrue(texts.contains("Call the cafe"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches(".* - .*")));
        // a text block cleaned up before it was measured has no height to give
        TextDominatedRenderer text = new TextDominatedRenderer(new TextDominatedContentBlock("Second espresso free."), false);
        text.cleanUp();
        assertEquals(0, text.getContentHeight());
    }

    @Test
    public void favouriteButtonPutsTheEventIntoFavorites() throws Exception {
        open(service("Cafe Corner", 1));
        // performClick skips the touch path; the test then waits until the favs service holds the
        // event.
        viewOf(EventTitleRenderer.class).findViewById(R.id.btn_favorite).performClick();
        await(() -> {
            IService[] favs = PushPluginController.instance().getServicesWithTag("favs");
            return favs.length == 1 && favs[0].getEvent("e102-1") != null;
        });
    }

    @Test
    public void shareOpensASendChooserWithTheEventsLink() throws Exception {
        open(service("Cafe Corner", 1));
        View share = viewOf(EventTitleRenderer.class).findViewById(R.id.btn_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The link is the server base plus the url path from the event's blocks.
        assertEquals(server.baseUrl() + "/share/e102-1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callActionDialsTheNumberOnEveryTap() throws Exception {
        open(service("Cafe Corner", 1));
        for (int i = 0; i < 3; i++) {
            tap(row(ActionBlockRenderer.class));
            Intent dial = shadowOf(screen).getNextStartedActivity();
            // A missing intent gives a null action here, so the failure names the tap instead of
            // throwing.
            assertEquals("tap " + i, Intent.ACTION_DIAL, dial == null ? null : dial.getAction());
            assertEquals("tel:+4930123456", dial.getDataString());
        }
    }

    @Test
    public void rsvpYesInPlaceReachesTheServer() throws Exception {
        open(service("Cafe Corner", 1));
        ((SocialController) PushPluginController.instance().getSocialController()).fbLogin("fb-token-tess");
        final View attendRow = viewOf(InPlaceEventBlockRenderer.class);
        // Logging in makes the RSVP control show; the draw after it lays out the new state.
        await(() -> attendRow.findViewById(R.id.row_rsvp).getVisibility() == View.VISIBLE);
        draw();
        // a button in the row does its own action only; the row's text opens the attendees
        tap(row(InPlaceEventBlockRenderer.class), R.id.row_rsvp);
        tap(row(InPlaceEventBlockRenderer.class), R.id.button_do_attend_yes);
        // Reads the attendance back from the server, so the RSVP must have arrived there, not just
        // changed locally.
        await(() -> new AndroidHttpRequestor2().httpRequestGET(server.baseUrl()
                + "/ug/fetchinfo?event=e102-1&access_token=fb-token-tess")[0].contains("\"attended\":1"));
        // The buttons must not have opened another screen.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        tap(row(InPlaceEventBlockRenderer.class), R.id.row_dates);
        Intent attendees = shadowOf(screen).getNextStartedActivity();
        assertEquals(CheckinsListScreen.class.getName(), attendees.getComponent().getClassName());
        assertEquals(false, attendees.hasExtra(CheckinsListScreen.EXTRA_KEY_CHECKINS));
    }

    @Test
    public void checkinRowChecksInAndOpensTheCheckinsList() throws Exception {
        open(service("City News", 2), "e101-1");
        final View checkinRow = viewOf(InPlaceCheckinBlockRenderer.class);
        // logged out, the row spans the list and its button opens the login dialog
        assertEquals(ReflectionHelpers.<DynamicListView>getField(row(InPlaceCheckinBlockRenderer.class), "containerList").getWidth(),
                checkinRow.getWidth());
        tap(row(InPlaceCheckinBlockRenderer.class), R.id.row_login);
        assertTrue(shadowOf(screen).getDialogById(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN).isShowing());
        shadowOf(screen).getDialogById(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN).dismiss();
        ((SocialController) PushPluginController.instance().getSocialController()).fbLogin("fb-token-tess");
        await(() -> checkinRow.findViewById(R.id.row_checkin).getVisibility() == View.VISIBLE);
        draw();
        // its buttons open the form and check in, and start no other screen
        tap(row(InPlaceCheckinBlockRenderer.class), R.id.row_checkin);
        assertEquals(View.VISIBLE, checkinRow.findViewById(R.id.checkin_block).getVisibility());
        tap(row(InPlaceCheckinBlockRenderer.class), R.id.button_do_checkin);
        await(() -> checkinRow.findViewById(R.id.row_ci_you).getVisibility() == View.VISIBLE);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        // A tap on the row outside its buttons opens the checkins list.
        tap(row(InPlaceCheckinBlockRenderer.class));
        assertEquals(CheckinsListScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commentsThatArriveBeforeThePageResumesShowOnFirstOpen() throws Exception {
        final IService news = service("City News", 2);
        // Only onCreate runs at first; the comments arrive before start and resume.
        build(news, "e101-1").create();
        await(() -> news.getEvent("e101-1").getSocialInfo().getComments().length > 0);
        screen = controller.start().postCreate(null).resume().visible().get();
        draw();
        // A comment row ends with the text after a name and a colon.
        assertTrue(rowTexts().toString(), rowTexts().stream().anyMatch(t -> t.endsWith(": Is it free?")));
    }

    @Test
    public void pullingPastTheListEndMovesToTheNextEvent() throws Exception {
        IService news = service("City News", 2);
        open(news);
        assertEquals(0, flipView().getPageIndex());
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, t, 450);
        // With the down time fixed, moves run from y 430 to -590 in 30 px steps, 35 in all, then
        // UP at -600: a pull far past the list end.
        for (int y = 430; y > -600; y -= 30) touch(MotionEvent.ACTION_MOVE, t, y);
        touch(MotionEvent.ACTION_UP, t, -600);
        // The pull moves the flip view, and with it the screen's currentIndex, from page 0 to page
        // 1.
        assertEquals(1, flipView().getPageIndex());
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(screen, "currentIndex"));
    }
}
