/*
 * Tests the Android GPS and cell-alarm position providers and the geocoder wrapper under
 * Robolectric. A SingleCPUThread worker is started before each test and ended after it, and it is
 * handed to each provider. Fixes are injected through the shadow LocationManager, after which the
 * main looper is idled. The listener turns each PositionUpdate into a "lat lon method confidence"
 * string in a queue the tests poll, and it notes whether any fix arrived on the main thread.
 */
package com.valtevo.trax.client.android.positiontrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valtevo.me.client_modules.android.geocoder.AndroidAddress;
import com.valtevo.me.client_modules.android.geocoder.AndroidGeoCoder;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.positiontrack.IPositionFixListener;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PositionProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * JUnit creates a new instance for each test, so each test gets its own worker, started in
     * startWorker.
     */
    private final SingleCPUThread worker = new SingleCPUThread();
    /** Copies of the fixes, as "lat lon method confidence". */
    private final BlockingQueue<String> fixes = new ArrayBlockingQueue<String>(10);
    /** whether a fix was reported (so converted) on the main thread */
    private volatile boolean fixOnMainThread;
    private final IPositionFixListener listener = new IPositionFixListener() {
        public void newPositionFix(GenericPositionProvider provider, PositionUpdate pu) {
            // The flag is combined with |=, so once a fix arrives on the main thread it stays true
            // for the rest of the test.
            fixOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            fixes.add(pu.getPosition().getLat() + " " + pu.getPosition().getLon() + " "
                    + pu.getPositioningMethod() + " " + PositionUpdateFieldManager.getConfidenceMeters(pu));
        }
    };

    @Before
    public void startWorker() {
        new Thread(worker).start();
    }

    @After
    public void stopWorker() {
        worker.die();
    }

    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // The fix carries the current time, so providers that weigh how recent a fix is see it as
        // fresh.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void gpsFixBecomesPositionUpdate() throws Exception {
        // A null client is passed because only the listener is exercised here.
        AndroidGPSPositionProvider gps = new AndroidGPSPositionProvider(null, worker, context);
        gps.setPositionFixListener(listener);
        gps.startTrying();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5163, 13.3777, 12.8f));
        shadowOf(Looper.getMainLooper()).idle();
        // An accuracy of 12.8 m appears as confidence 12, so the fractional part is dropped; GPS
        // fixes carry method 0.
        assertEquals("52.5163 13.3777 0 12", fixes.poll(5, TimeUnit.SECONDS));
        assertTrue(gps.isHot(0));
        gps.stopTrying();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 5f));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopTrying, a new fix must yield nothing; poll returns null once the 300 ms pass.
        assertEquals(null, fixes.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void networkFixBecomesPositionUpdate() throws Exception {
        // Alarms that the provider schedules then fire as the main looper's clock is advanced.
        ShadowAlarmManager.setAutoSchedule(true);
        AndroidPositionProviderCellAlarms cell = new AndroidPositionProviderCellAlarms(null, worker, context);
        cell.setPositionFixListener(listener);
        cell.startTrying();
        // let the start's immediate report (nothing cached yet) pass first
        final CountDownLatch started = new CountDownLatch(1);
        // This task queues behind the start's immediate report, so the latch opens only after that
        // report has been handled on the worker.
        worker.execute(started::countDown);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 39.9042, 116.4074, 450f));
        shadowOf(Looper.getMainLooper()).idle();
        // A network fix at 450 m accuracy is reported with method 2 and confidence 450.
        assertEquals("39.9042 116.4074 2 450", fixes.poll(5, TimeUnit.SECONDS));
        // the next alarm reports the best cached fix: a recent, more accurate GPS fix wins
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 39.91, 116.41, 15f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        // The fix has GPS coordinates and 15 m confidence yet is reported with method 2. Advancing
        // the looper clock by 51 s lets the provider's next alarm fire.
        assertEquals("39.91 116.41 2 15", fixes.poll(5, TimeUnit.SECONDS));
        cell.stopTrying();
        // No fix of the cell provider reached the listener on the main thread.
        assertFalse(fixOnMainThread);
    }

    /** A platform geocoder without a backend: its lookups answer null. */
    @Implements(Geocoder.class)
    public static class ShadowNullGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Returning null here exercises the wrapper's handling of a lookup with no list at
            // all.
            return null;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNullGeocoder.class)
    public void geocoderAnswersWithoutMatchesAndShowsAOneLineAddress() throws Exception {
        AndroidGeoCoder geocoder = new AndroidGeoCoder(context);
        // A null answer still yields an address object; only its address line is null.
        assertEquals(null, geocoder.loadAddressToCoord(new Coord(52.52, 13.405)).getAddressLine());
        assertEquals(0, geocoder.loadCoordCandidatesToFreeQuery("Atlantis").length);
        Address one = new Address(Locale.GERMANY);
        one.setAddressLine(0, "Alexanderplatz 1");
        one.setLocality("Berlin");
        // The display string is just the first address line; the locality "Berlin" is not added.
        assertEquals("Alexanderplatz 1", new AndroidAddress(new Coord(), one).displayAddress());
    }
}
