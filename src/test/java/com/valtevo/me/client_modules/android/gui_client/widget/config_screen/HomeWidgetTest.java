/*
 * Drives home-screen widgets end to end: each test starts a stub backend, points the core at it,
 * starts the GUI service and feeds a position, then places widgets bound to a channel and checks
 * the headline their rendered views show. Placing a widget stores its WidgetConfig and starts
 * WidgetControlService, but under Robolectric that start is only recorded. The await loop
 * therefore idles the main looper and delivers the recorded starts by hand through
 * runStartedServices, reusing one controller for WidgetControlService. Teardown deletes every
 * stored widget and stops all clients and the server, so the next test begins with a fresh core.
 */
package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.R;
import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.widget.ValtevoAppWidgetProvider;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetControlService;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetNextService;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetReceiver;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Home-screen widgets under Robolectric's widget host, with the backend from stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

    /**
     * Stub backend whose base URL replaces the default server for this test; stopped last in
     * stopApp.
     */
    private StubServer server;
    private Application app;
    /**
     * Shadow of the widget manager that hosts the placed widgets and renders the views read
     * through getViewFor.
     */
    private ShadowAppWidgetManager host;
    /**
     * One controller for WidgetControlService, created on its first recorded start so that later
     * starts reach the same instance; a test destroys it and sets it to null when it wants a new
     * instance on the next start.
     */
    private ServiceController<WidgetControlService> control;
    /**
     * Grows with each delivered start, so every startCommand gets a new start id, as the system
     * would give.
     */
    private int startId;

    @Before
    public void startApp() throws Exception {
        server = new StubServer().start();
        // Set before recomputeUrls runs, so the recomputation sees this test's server.
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        // Cleared so that stopping the service in teardown does not take the exit path this flag
        // controls.
        AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END = false;
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric registers manifest receivers by action alone; the NEXT filter needs its data scheme
        Intent next = new Intent("com.valtevo.me.client_modules.android.widget.NEXT_ACTION", Uri.parse("valtevo://widget_next:1"));
        // Adds one receiver for each manifest filter that resolves the NEXT intent with its data.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(next, PackageManager.GET_RESOLVED_FILTER)) {
            app.registerReceiver(new WidgetReceiver(), r.filter);
        }
        // Runs before startService so no client left by an earlier test keeps the old core alive.
        stopClients();
        ValtevoService.startService(app, new GuiServiceConfiguration());
        PushPluginController.instance().feedRealPosition(52.52, 13.405, 0, 20);
    }

    @After
    public void stopApp() {
        // Null when no WidgetControlService start was ever delivered, or when a test already
        // destroyed it.
        if (control != null) control.destroy();
        // the widgets leave the home screen, with their configs and their channels' awake locks
        WidgetConfig[] configs = WidgetPersistentData.getAllWidgetConfigs(app);
        // Collects the id of every stored config and passes them all to onDeleted at once; with
        // nothing stored the array is empty.
        int[] ids = new int[configs.length];
        for (int i = 0; i < ids.length; i++) ids[i] = configs[i].getWidgetID();
        new ValtevoAppWidgetProvider().onDeleted(app, ids);
        stopClients();
        server.stop();
    }

    /** the core starts afresh only when no client of an earlier test is left */
    private static void stopClients() {
        for (String tag : new String[] {"GUI", "widget", "widget_config"}) ValtevoService.stopService(false, tag);
    }

    /** runs the services the app starts, as the system would */
    private void runStartedServices() {
        Intent i;
        // Drains every recorded start; starts of other service classes are taken off the queue and
        // dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String name = i.getComponent().getClassName();
            if (name.equals(WidgetControlService.class.getName())) {
                if (control == null) control = Robolectric.buildService(WidgetControlService.class, i).create();
                control.withIntent(i).startCommand(0, ++startId);
            } else if (name.equals(WidgetNextService.class.getName())) {
                // Each NEXT start gets its own new instance, always with start id 1.
                Robolectric.buildService(WidgetNextService.class, i).create().startCommand(0, 1);
            }
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that is already true returns at
        // once; otherwise each pass idles the main looper, runs recorded starts and sleeps 50 ms,
        // failing with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(50);
        }
    }

    private String headline(int widgetID) {
        // Reads the view the host last rendered for the widget, so it shows only updates already
        // pushed to the host.
        return ((TextView) host.getViewFor(widgetID).findViewById(R.id.widget_headline)).getText().toString();
    }

    /** the event with its picture, which is drawn once loaded */
    private boolean pictureShown(int widgetID, String headline) {
        return headline(widgetID).equals(headline)
                && ((ImageView) host.getViewFor(widgetID).findViewById(R.id.widget_image)).getDrawable() != null;
    }

    private IService channel(String name, int events) throws Exception {
        // One-element array because the lambda cannot assign a local; if several channels match,
        // the last one in the copy wins.
        IService[] found = new IService[1];
        await(() -> {
            for (IService s : PushPluginController.instance().getServicesCopy()) {
                // The event count must match exactly, so channel("City News", 2) waits until both
                // events are loaded.
                if (name.equals(s.getName()) && s.getEvents().length == events) found[0] = s;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** a placed widget showing the channel, configured as WidgetConfigScreen stores it */
    private int placeWidget(IService channel) {
        // The config is stored before the service start, so the service finds the channel when the
        // start is delivered.
        int id = host.createWidget(ValtevoAppWidgetProvider.class, R.layout.aq_widget_off);
        WidgetConfig config = new WidgetConfig(id);
        config.setServiceID(channel.getID());
        WidgetPersistentData.setWidgetConfig(app, id, config);
        // Only recorded here; it runs in the next await.
        app.startService(new Intent(app, WidgetControlService.class));
        return id;
    }

    private void tap(View v, float y) {
        // Down at time 0 and up at time 10 at the same point, x = 50, form a tap at height y.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, y, 0));
    }

    @Test
    public void configuredWidgetShowsFirstEventAndNextShowsSecond() throws Exception {
        IService news = channel("City News", 2);
        int id = host.createWidget(ValtevoAppWidgetProvider.class, R.layout.aq_widget_off);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WidgetConfigScreen> controller = Robolectric.buildActivity(WidgetConfigScreen.class, configure).setup();
        WidgetConfigScreen screen = controller.get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen.findRow(news) != null);

        View list = ((FrameLayout) screen.findViewById(R.id.content_spacer)).getChildAt(0);
        // The list is drawn into a bitmap of its own size before the row's position is read.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        ServiceRow row = screen.findRow(news);
        // Taps the row at its vertical middle: a row with top 120 and height 80 is tapped at y =
        // 160.
        tap(list, row.getTopY() + row.getHeight(false) / 2);
        screen.findViewById(R.id.but_ok).performClick();
        // Lets 20 ms of main-looper time pass, so work posted by the OK click runs before the
        // stored mapping is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(news.getID(), WidgetPersistentData.getServiceIDtoWidgetID(app, id));
        await(() -> headline(id).equals(news.getEvents()[0].getHeadline()));

        host.getViewFor(id).findViewById(R.id.widget_next).performClick();
        await(() -> headline(id).equals(news.getEvents()[1].getHeadline()));
        controller.pause().stop().destroy();
    }

    @Test
    public void rolloverAdvancesOnlyWidgetsNotTouchedLately() throws Exception {
        IService news = channel("City News", 2);
        int untouched = placeWidget(news);
        int touched = placeWidget(news);
        String first = news.getEvents()[0].getHeadline();
        String second = news.getEvents()[1].getHeadline();
        await(() -> headline(untouched).equals(first) && headline(touched).equals(first));
        // Only this widget is advanced by hand before the rollover.
        host.getViewFor(touched).findViewById(R.id.widget_next).performClick();
        await(() -> headline(touched).equals(second));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the rollover directly by sending the next scheduled alarm's pending intent.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        await(() -> headline(untouched).equals(second));
        // The pause gives a late update to the touched widget time to appear before checking that
        // it still shows the second event.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, headline(touched));
    }

    @Test
    public void negativeEventIndexShowsFirstEventCountedAsOne() throws Exception {
        IService news = channel("City News", 2);
        int id = placeWidget(news);
        WidgetConfig config = WidgetPersistentData.getWidgetConfig(app, id);
        // Stored as -1; the widget must show the first event and count it as 1 of 2.
        config.setCurrentEventIndex(-1);
        WidgetPersistentData.setWidgetConfig(app, id, config);
        await(() -> headline(id).equals(news.getEvents()[0].getHeadline()));
        assertEquals("1/2", ((TextView) host.getViewFor(id).findViewById(R.id.widget_count)).getText().toString());
    }

    @Test
    public void widgetOfChannelWithoutEventsShowsNoEventsView() throws Exception {
        // With this event removed from the stub, the channel is awaited with exactly zero events.
        server.removeEvent("e102-1");
        IService cafe = channel("Cafe Corner", 0);
        int id = placeWidget(cafe);
        await(() -> headline(id).equals(app.getString(R.string.no_results_in_range)));
    }

    @Test
    public void turningTheAppOffShowsTheOffViewOnEveryWidgetAndATapRestartsThem() throws Exception {
        IService news = channel("City News", 2);
        int[] ids = {placeWidget(news), placeWidget(news)};
        String first = news.getEvents()[0].getHeadline();
        await(() -> pictureShown(ids[0], first) && pictureShown(ids[1], first));

        // as the launcher's "off" does (ValtevoAutonavi.closeClientAndService), which named the app at its start
        ValtevoApplication.setAppName(app.getString(R.string.app_name));
        // Runs on the live service instance; one idle then renders the off view on both widgets.
        WidgetControlService.getActiveInstance().handleTurnOff();
        shadowOf(Looper.getMainLooper()).idle();
        String off = String.format(app.getString(R.string.widget_app_is_off), app.getString(R.string.app_name));
        assertEquals(off, headline(ids[0]));
        assertEquals(off, headline(ids[1]));

        // Destroyed and cleared so the start the tap triggers builds a new WidgetControlService
        // instance.
        control.destroy();
        control = null;
        // Tapping one widget's root view restarts the service, and both widgets show the first
        // event with its picture again.
        host.getViewFor(ids[0]).findViewById(R.id.widget).performClick();
        await(() -> pictureShown(ids[0], first) && pictureShown(ids[1], first));
    }
}
