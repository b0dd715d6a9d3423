package com.valtevo.me.client_modules.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import stubserver.StubServer;

/**
 * The start command (README "Start"): the host's part for the app under Robolectric. Starts
 * stubs/server, points the app at it, gives the device a GPS fix at the server's test location,
 * starts the manifest's launcher activity, runs the main looper until the channel buttons show
 * (30 s at most), prints the texts on screen and, in native graphics (the start profile chooses it
 * where Robolectric has it), writes target/overview.png. Not part of the test run; `mvn -q -Pstart test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClipCanvas.class)
public class Launcher {

    public static final double LAT = 52.52;
    public static final double LON = 13.405;

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer().start();
        DefaultOptions.SERVER_BASE_OVERRIDE = server.baseUrl();
        ((StringProvider) StringProvider.instance()).recomputeUrls();
        Application app = RuntimeEnvironment.getApplication();
        giveFix(app, LAT, LON);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        long end = SystemClock.uptimeMillis() + 30000;
        while (!channelButtonsShow(activity) && SystemClock.uptimeMillis() < end) {
            runLooper(200);
        }
        runLooper(1000);
        View main = activity.getWindow().getDecorView();
        List<View> windows = windows();
        windows.remove(main);
        windows.add(0, main);
        Bitmap shot = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        for (View root : windows) {
            ScreenText screen = ScreenText.of(root);
            System.out.println(root == main ? "--- screen" : "--- dialog");
            for (String text : screen.texts) System.out.println(text);
            if (root != main) {
                // a dialog window, centred over the dimmed screen
                canvas.drawColor(Color.argb(120, 0, 0, 0));
            }
            canvas.drawBitmap(screen.bitmap, (main.getWidth() - root.getWidth()) / 2f, (main.getHeight() - root.getHeight()) / 2f, null);
        }
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            try (FileOutputStream out = new FileOutputStream("target/overview.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("--- screenshot: target/overview.png");
        }
        server.stop();
    }

    /** the device's GPS provider reports a fix there */
    public static void giveFix(Application app, double lat, double lon) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** runs the main looper for that long, letting the app's other threads work meanwhile */
    public static void runLooper(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** the app's windows, the activity's first */
    public static List<View> windows() {
        List<View> ret = new ArrayList<>();
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) ret.add(wmg.getRootView(name));
        return ret;
    }

    /** whether the name of each channel the overview shows has been drawn */
    public static boolean channelButtonsShow(Activity overview) {
        IService[] services = PushPluginController.instance().getServicesCopy();
        if (services.length == 0) return false;
        ScreenText screen = ScreenText.of(overview.getWindow().getDecorView());
        for (IService s : services) {
            if (!special(s) && screen.find(s.getName()) == null) return false;
        }
        return true;
    }

    /** a channel shown as a page of its own, not as a button */
    public static boolean special(IService s) {
        for (String tag : new String[] {"favs", "friendsCheckin", "locwall"}) {
            for (IService t : PushPluginController.instance().getServicesWithTag(tag)) {
                if (t.getID() == s.getID()) return true;
            }
        }
        return false;
    }
}
