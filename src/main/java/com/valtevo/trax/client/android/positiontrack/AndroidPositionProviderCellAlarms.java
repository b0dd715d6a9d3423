/*
 * Produces coarse network-based fixes for the generic provider framework from two triggers.
 * doStartTrying registers a broadcast receiver, schedules a repeating AlarmManager broadcast every
 * ALARM_INTERVAL ms, queues an immediate report of the best last-known location, and subscribes to
 * network location updates; doStopTrying undoes each of these. Both the alarm receiver and the
 * network listener end in onLocationChanged. It drops input while inactive, may swap in a more
 * accurate recent GPS fix via getBestLastLocation, converts coordinates, and sends a new
 * PositionUpdate to newPositionFix. doStartTrying must run before doStopTrying, since stopping
 * uses the PendingIntent created on start.
 */
package com.valtevo.trax.client.android.positiontrack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;
import com.mapabc.mapapi.GeoPoint;

import java.net.ConnectException;
import java.util.Date;

/**
 * location provider that uses android's location update
 * on cell-id change.
 */
public class AndroidPositionProviderCellAlarms extends GenericPositionProvider implements
    LocationListener {
  
  /**
   * Action of the broadcast that the alarm fires and the receiver filters on; the intent and the
   * filter must use the same string.
   */
  private static final String BROADCAST_NAME = "com.valtevo.me.client_modules.CELL_ID_LOCATION_UPDATE";
  /**
   * 7200000 ms, returned by getPeriodicity; it is not used for the alarm.
   */
  private static final int WAKE_LOCK_POKE_PERIOD = 1000 * 60 * 60 * 2; // one poke every 2 hours
  private final static boolean DEBUG = true;
  /**
   * 120000 ms: a GPS fix can win over a cell fix only if it is no more than two minutes older than
   * it.
   */
  private static final long MAX_GPS_FIX_AGE = 1000 * 60 * 2; // if gps was seen earlier, report it
                                                            // even if there is a newer
                                                            // cell-id-alert.. max age below
  private static final int ALARM_INTERVAL = 50 * 1000; // ask for cell-id alert every n-th ms.
  /**
   * Minimum distance in meters for network updates; ALARM_INTERVAL above is both the alarm repeat
   * period and the minimum time for those updates.
   */
  private static final int ALERT_RADIUS = 700; // do an update (to be safe) if current position is
                                               // this distance away from last known position. this
                                               // distance implies the cell has changed.
  
  public static String MAP_API_KEY = "YOUR_MAPABC_API_KEY";
  
  private LocationManager locationManager;
  private AlarmManager alarmManager;
  private Context context;
  /**
   * Set on start and cleared on stop. onLocationChanged ignores all input while it is false,
   * including tasks and broadcasts still pending after a stop.
   */
  private boolean active = false;
  private Intent broadCastIntent;
  /**
   * Created on each start and used by doStopTrying to cancel the alarm, so stopping needs a prior
   * start.
   */
  private PendingIntent pendingIntent;
  private IntentReceiver intentReceiver;
  private ThreadExecutor threadExecutor;
  /**
   * Static counter shared by all instances, incremented per start and decremented per stop; the
   * logs show how many starts have no matching stop.
   */
  private static int openStopStartCycles = 0;
  
  /**
   * create a new AndroidPositionProviderCellAlarms.
   * 
   * @param tc tc
   * @param threadExecutor executor that is used for tasks
   * @param context  needed for geocoding, else gps-native coordinates won't be translated
   */
  public AndroidPositionProviderCellAlarms (TraXClient tc,
      SingleCPUThread threadExecutor, Context context) {
    super(threadExecutor);
    this.context = context;
    this.threadExecutor = threadExecutor;
    this.broadCastIntent = new Intent(BROADCAST_NAME);
    this.intentReceiver = new IntentReceiver();
    // The system services and the receiver registration use the application context, while the
    // PendingIntent is built from the given context.
    this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(
        Context.LOCATION_SERVICE);
    this.alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(
        Context.ALARM_SERVICE);
  }
  
  @Override
  protected void doStartTrying () {
    active = true;
    pendingIntent = PendingIntent.getBroadcast(context, 0, broadCastIntent, 0);
    context.getApplicationContext().registerReceiver(intentReceiver,
        new IntentFilter(BROADCAST_NAME));
    // ELAPSED_REALTIME alarms do not wake the device. The first one fires one interval from now,
    // e.g. 50 s, then repeats every 50 s.
    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
        + ALARM_INTERVAL, ALARM_INTERVAL, pendingIntent);
    // Reports a location right away instead of waiting for the first alarm; since
    // onLocationChanged re-checks active, the report is dropped if stop runs first.
    threadExecutor.execute(new Runnable() {
      public void run () {
        onLocationChanged(getBestLastLocation());
      }
    });
    // Network updates arrive on the main looper, at most every 50 s and only after about 700 m of
    // movement.
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
        ALARM_INTERVAL, ALERT_RADIUS, this, Looper.getMainLooper());
    openStopStartCycles++;
    if (TraXLog.isLoggable(3)) {
      TraXLog.log(3, "[AndroidPositionProviderCellAlarms] doStartTrying called, "
          + "now globally " + openStopStartCycles + " open start/stop cycles");
    }
  }
  
  /**
   * get the best location from the arguments,
   * or the one we got from gps. 
   * 
   * @param cellLocation 1st-tier location to check against gps, if present.
   *        can be null
   * @return one of the 2 provided locations
   */
  private Location getBestLastLocation (Location cellLocation) {
    // Any exception during the lookup is logged, and cellLocation is returned as if no GPS fix
    // existed.
    try {
      Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      // really simple algorithm, if there is some kind of location, we use the most accurate one.
      if (cellLocation == null && gpsLocation == null) {
        return null;
      } else if (cellLocation == null) {
        return gpsLocation;
      } else {
        // cell location present, prefer a more accurate and recent gps fix
        if (gpsLocation != null) {
          // Example: a 15 m GPS fix recorded at t against a 500 m cell fix at t+90 s wins, because
          // t+120 s > t+90 s; with the cell fix at t+150 s, the cell fix is kept. On equal
          // accuracy the cell fix is kept.
          if (gpsLocation.getAccuracy() < cellLocation.getAccuracy()) {
            if (gpsLocation.getTime() + MAX_GPS_FIX_AGE > cellLocation.getTime()) {
              return gpsLocation;
            }
          }
        }
      }
    } catch (Exception e) {
      if (TraXLog.isLoggable(7)) {
        TraXLog.log(7, "[AndroidPositionProviderCellAlarms] handled "
            + "(but unexpected) exception in getBestLocation:", e);
      }
    }
    return cellLocation;
  }
  
  /**
   * gets a location based on {@link #getBestLastLocation(Location)}
   * with a fresh cell-id location.
   * 
   * @return a location. can be null.
   */
  private Location getBestLastLocation () {
    // This reads the cache, so when no network fix is cached the GPS fix is returned, or null if
    // neither exists.
    Location cellLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    return getBestLastLocation(cellLocation);
  }
  
  @Override
  protected void doStopTrying () {
    active = false;
    locationManager.removeUpdates(this);
    context.getApplicationContext().unregisterReceiver(intentReceiver);
    alarmManager.cancel(pendingIntent);
    pendingIntent.cancel();
    openStopStartCycles--;
    if (TraXLog.isLoggable(3)) {
      TraXLog.log(3, "[AndroidPositionProviderCellAlarms] doStopTrying called, "
          + "now globally " + openStopStartCycles + " open start/stop cycles");
    }
  }
  
  /**
   * for now, there is no periodic task.
   * cell-id data is refreshed at more random timing.
   */
  @Override
  public Runnable getPeriodicTask () {
    return null;
  }
  
  @Override
  public int getPeriodicity () {
    /* NOT TO BE CONFUSED WITH ALARM_INTERVAL */
    return WAKE_LOCK_POKE_PERIOD;
  }
  
  @Override
  public byte getType () {
    // Type 2, the same value onLocationChanged sets as the positioning method.
    return 2;
  }
  
  @Override
  public boolean isAvailable () {
    // Always reports available, and doIsHot below always reports hot, regardless of provider
    // settings or maxAge.
    return true;
  }
  
  @Override
  public boolean doIsHot (int maxAge) {
    return true;
  }
  
  public void sleep (int maxDistance, long minTime) {
    // sleeping is not supported
  }
  
  public void wakeup () {
    // nothing, as sleeping is not supported
  }
  
  public boolean isSleeping () {
    return false;
  }
  
  /**
   * class receiver for broadcasts scheduled by alarm manager.
   * 
   * @see IntentReceiver#onReceive(Context, Intent)
   */
  private class IntentReceiver extends BroadcastReceiver {
    
    /**
     * on broadcast, get last known cell location.
     */
    public void onReceive (Context context, Intent intent) {
      if (DEBUG) {
        System.out.println("[AndroidPositionProviderCellAlarms] "
            + "got a broadcast, active: " + active);
      }
      // Each alarm re-reads the cached locations rather than requesting a new fix.
      Location newLocation = getBestLastLocation();
      if (newLocation != null) {
        // The proximity extra only affects the log; both branches go on to report the location.
        if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
          if (DEBUG) {
            System.out.println("[AndroidPositionProviderCellAlarms] "
                + "and I'm entering == ignored");
          }
        } else {
          if (DEBUG) {
            System.out.println("[AndroidPositionProviderCellAlarms] "
                + "and I'm LEAVING -> new alert.");
          }
        }
        // onLocationChanged runs getBestLastLocation again on this already chosen location; the
        // result only differs if the GPS cache changes in between.
        onLocationChanged(newLocation);
      }
    }
    
  }
  
  public void onLocationChanged (Location location) {
    // Called on the main thread by network updates and broadcasts, and on the executor for the
    // initial report; the conversion may go to the network, so main-thread calls move to the
    // executor.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      final Location fix = location;
      threadExecutor.execute(new Runnable() {
        public void run () {
          onLocationChanged(fix);
        }
      });
      return;
    }
    if (active && location != null) {
      // check and correct location before parsing
      location = getBestLastLocation(location);
      if (location != null) {
        GeoPoint cnPoint = null;
        if (context != null) {
          try {
            cnPoint = new GeoPoint(location.getLatitude(), location.getLongitude(),
                context, MAP_API_KEY);
          } catch (ConnectException e) {/* failed - ignore */
          }
        }
        long sysMillis = System.currentTimeMillis();
        PositionUpdate positionUpdate = new PositionUpdate();
        // Stamped with the current clock, not the fix's own time, so an older cached location is
        // reported as now.
        positionUpdate.setTime(new Date(sysMillis));
        if (cnPoint != null) {
          positionUpdate.setPosition(new Coord(cnPoint.getLatitudeE6() / 1E6, 
              cnPoint.getLongitudeE6() / 1E6,
              (Double.isNaN(location.getAltitude())) ? 0.0f : (float) location.getAltitude()));
        } else {
          // Without a converted point, raw coordinates are used and NaN values fall back to 0.
          positionUpdate.setPosition(new Coord(
              (Double.isNaN(location.getLatitude())) ? 0.0 : location.getLatitude(), 
              (Double.isNaN(location.getLongitude())) ? 0.0 : location.getLongitude(),
              (Double.isNaN(location.getAltitude())) ? 0.0f : (float) location.getAltitude()));
        }
        positionUpdate.setCoordinateReferenceSystemId((byte) 1);
        positionUpdate.setPositioningMethod((byte) 2);
        if (location.hasAccuracy()) {
          PositionUpdateFieldManager.setConfidenceMeters(positionUpdate,
              (int) location.getAccuracy());
        } else {
          // 300 m is assumed when the location has no accuracy; otherwise accuracy is truncated to
          // whole meters.
          PositionUpdateFieldManager.setConfidenceMeters(positionUpdate,
              300); // default cell id confidence
        }
        // Each fix gets a fresh PositionUpdate here, as in the GPS provider.
        newPositionFix(positionUpdate);
      }
    }
  }
  
  public void onProviderDisabled (String provider) {
    //nothing
  }
  
  public void onProviderEnabled (String provider) {
    //nothing
  }
  
  public void onStatusChanged (String provider, int status, Bundle extras) {
    //nothing
  }
}
