/*
 * Reports GPS fixes from Android's LocationManager to the generic provider framework.
 * doStartTrying registers this object for GPS updates on the main looper using the static minimum
 * time and distance, and doStopTrying removes that registration. updateProfile changes those
 * statics and, if an instance is currently registered, restarts its registration so the new values
 * apply. Each fix that arrives in onLocationChanged may be swapped for a more accurate, recent
 * network location. It is then handed to the executor, where updateThread converts it, fills the
 * fix's own PositionUpdate and passes it to newPositionFix. Start, stop and reset synchronize
 * on the LocationManager.
 */
package com.valtevo.trax.client.android.positiontrack;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;
import com.mapabc.mapapi.GeoPoint;

import java.net.ConnectException;
import java.util.Date;

/**
 * gps position provider.
 * 
 * @see AndroidPositionProviderCellAlarms
 */
public class AndroidGPSPositionProvider extends GenericPositionProvider implements LocationListener {
  
  private final static boolean DEBUG = true;
  /**
   * Minimum time in ms between GPS updates, 60000 by default; it is not final because
   * updateProfile overwrites it for all instances.
   */
  private static long UPDATE_MIN_TIME_GPS = 60 * 1000L;
  /**
   * Minimum movement in meters before a new GPS update; updateProfile also overwrites this.
   */
  private static float UPDATE_MIN_DISTANCE_GPS = 150.0F;
  /**
   * doStartTrying sets it and doStopTrying clears it, so it holds the most recently started
   * instance, or null after any stop; updateProfile uses it to find the instance to restart.
   */
  private static AndroidGPSPositionProvider activeInstance = null;
  
  public static String MAP_API_KEY = "YOUR_MAPABC_API_KEY";  
  
  private boolean isActive = false;
  /**
   * Created anew for each fix, so no fix alters one already reported; onLocationChanged sets its
   * time and the executor task queued with it fills in position and confidence.
   */
  private PositionUpdate positionUpdate;
  private int updateRequestTimes = 0;
  /**
   * Starts as temporarily unavailable and becomes AVAILABLE on the first non-null fix; nothing
   * here sets it back, so doIsHot stays true after one fix.
   */
  private int lastStatus = LocationProvider.TEMPORARILY_UNAVAILABLE;
  
  private LocationManager locationManager;
  private Context ct = null;
  /**
   * The same executor given to the superclass; onLocationChanged posts conversion tasks on it, and
   * if it is null, fixes are not reported.
   */
  private ThreadExecutor cnThread = null;
  
  /**
   * create a new AndroidGPSPositionProvider.
   * 
   * @param tc tc
   * @param threadExecutor executor that is used for tasks
   * @param context  needed for geocoding, else gps-native coordinates won't be translated
   */
  public AndroidGPSPositionProvider (TraXClient tc, ThreadExecutor threadExecutor,
      Context context) {
    super(threadExecutor);
    locationManager = (LocationManager) context.getSystemService(
        Context.LOCATION_SERVICE);
    ct = context;
    cnThread = threadExecutor;
  }
  
  /**
   * if this position provider is the active one,
   * this allows to change some of the behaviour.
   * 
   * @param updateMinInterval minimum interval between updates
   * @param updateMinDistance minimum distance the device must be moved to trigger a fix. be sure
   *            that this is larger than the accuracy you expect
   */
  public static void updateProfile (long updateMinInterval, float updateMinDistance) {
    UPDATE_MIN_TIME_GPS = updateMinInterval;
    UPDATE_MIN_DISTANCE_GPS = updateMinDistance;
    // Copying the static into a local means the null check and the call see the same reference,
    // even if another thread stops the provider in between.
    AndroidGPSPositionProvider activeCopy = activeInstance;
    if (activeCopy != null) {
      activeCopy.reset();
    }
  }
  
  /**
   * Re-registers with the LocationManager so new profile values take effect. It does nothing while
   * inactive, so an updateProfile call before start only changes the statics that the next
   * doStartTrying reads.
   */
  private void reset () {
    synchronized (locationManager) {
      if (!isActive) {
        return;
      }
      doStopTrying();
      doStartTrying();
    }
    System.out.println("[AndroidGPSPositionProvider] reset complete");
  }
  
  protected void doStartTrying () {
    synchronized (locationManager) {
      // Callbacks are delivered on the main looper, so onLocationChanged runs on that thread
      // whichever thread calls this.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
          UPDATE_MIN_TIME_GPS, UPDATE_MIN_DISTANCE_GPS, this, Looper.getMainLooper());
      updateRequestTimes++;
      isActive = true;
      activeInstance = this;
      System.out.println("[AndroidGPSPositionProvider] doStartTrying");
    }
  }
  
  protected void doStopTrying () {
    synchronized (locationManager) {
      locationManager.removeUpdates(this);
      updateRequestTimes--;
      isActive = false;
      activeInstance = null;
      System.out.println("[AndroidGPSPositionProvider] doStopTrying");
    }
  }
  
  @Override
  protected void finalize () throws Throwable {
    synchronized (locationManager) {
      locationManager.removeUpdates(this);
    }
    super.finalize();
  }
  
  @Override
  public Runnable getPeriodicTask () {
    return null;
  }
  @Override
  public int getPeriodicity () {
    return -1;
  }
  @Override
  public byte getType () {
    return 0;
  }
  
  @Override
  public boolean isAvailable () {
    // Reports only whether the GPS provider is enabled in settings, not whether a fix has been
    // received.
    return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
  }
  
  @Override
  public boolean doIsHot (int maxAge) {
    // maxAge is not consulted; the result depends only on whether any fix has arrived.
    boolean ret = false;
    if (lastStatus == LocationProvider.AVAILABLE) {
      ret = true;
    }
    System.out.println("[AndroidGPSPositionProvider]: " +
        "doIsHot, result: " + ret);
    return ret;
  }
  
  /* (non-Javadoc)
   * @see com.valtevo.trax.shared.positiontrack.PositionProvider#sleep(int, long)
   */
  public void sleep (int maxDistance, long minTime) {
    // sleeping is not supported
  }
  
  /* (non-Javadoc)
   * @see com.valtevo.trax.shared.positiontrack.PositionProvider#wakeup()
   */
  public void wakeup () {
    // nothing, as sleeping is not supported
  }
  
  /* (non-Javadoc)
   * @see com.valtevo.trax.shared.positiontrack.PositionProvider#isSleeping()
   */
  public boolean isSleeping () {
    return false;
  }
  
  
  public static boolean profileControllingAvailable () {
    return true; // this is the one with profile control
  }
  
  public void onLocationChanged (Location location) {
    if (location != null) {
      // prefer a recent, more accurate cell location
      Location cellLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      if (cellLocation != null) {
        // 120000 ms is two minutes. A network fix 90 s old with 30 m accuracy replaces a GPS fix
        // of 50 m, but the same fix 3 minutes old does not. A lower getAccuracy value means a
        // tighter radius.
        if (System.currentTimeMillis() - cellLocation.getTime() < 120000) {
          if (cellLocation.getAccuracy() < location.getAccuracy()) {
            location = cellLocation;
          }
        }
      }
      lastStatus = LocationProvider.AVAILABLE;
      System.out.println("[AndroidGPSPositionProvider]: " +
          "location update! lastStatus:" + lastStatus);
      // The update is stamped with the device clock at arrival, not the location's own time, so a
      // substituted network fix still gets the current time.
      long sysMillis = System.currentTimeMillis();
      positionUpdate = new PositionUpdate();
      positionUpdate.setTime(new Date(sysMillis));
      if (cnThread != null) {
        // GeoPoint conversion can throw ConnectException, so it runs on the executor rather than
        // on the main looper thread.
        cnThread.execute(new updateThread(location));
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
    System.out.println("[AndroidGPSPositionProvider] onStatusChanged to status: " +
        status);
  }
  
  
  /**
   * 
   * this thread object to get fix from mapabc.
   */
  public class updateThread implements Runnable {
    
    /**
     * The fix captured when the task was queued.
     */
    Location location = null;
    /**
     * The fix's own update, taken when the task is queued, before a later fix replaces the field.
     */
    PositionUpdate positionUpdate = AndroidGPSPositionProvider.this.positionUpdate;
    
    public updateThread (Location loc) {
      location = loc;
    }
    
    public void run () {
      if (location != null) {
        GeoPoint cnPoint = null;
        if (ct != null) {
          try {
            // Converts the raw coordinates using the context and MAP_API_KEY; on ConnectException
            // cnPoint stays null and the raw values are used below.
            cnPoint = new GeoPoint(location.getLatitude(), location.getLongitude(),
                ct, MAP_API_KEY);
          } catch (ConnectException e) {/* failed - ignore */
          }
        }
        if (cnPoint != null) {
          // E6 values are integers in millionths of a degree, so 39904200 / 1E6 gives 39.9042.
          positionUpdate.setPosition(new Coord(cnPoint.getLatitudeE6() / 1E6, 
              cnPoint.getLongitudeE6() / 1E6, 
              (Double.isNaN(location.getAltitude())) ? 0.0f : (float) location.getAltitude()));
        }
        else {
          // Any NaN component becomes 0, and altitude is narrowed to float.
          positionUpdate.setPosition(new Coord(
              (Double.isNaN(location.getLatitude())) ? 0.0 : location.getLatitude(), 
              (Double.isNaN(location.getLongitude())) ? 0.0 : location.getLongitude(),
              (Double.isNaN(location.getAltitude())) ? 0.0f : (float) location.getAltitude()));
        }
        positionUpdate.setCoordinateReferenceSystemId((byte) 1);
        positionUpdate.setPositioningMethod((byte) 0);
        if (location.hasAccuracy()) {
          PositionUpdateFieldManager.setConfidenceMeters(positionUpdate, (int) location
              .getAccuracy());
        } else {
          // 20 meters is used when the fix has no accuracy; otherwise accuracy is truncated to
          // int, so 12.8 becomes 12.
          PositionUpdateFieldManager.setConfidenceMeters(positionUpdate, 20); // default GPS
                                                                             // confidence
        }
        // Passes this fix's own object to the superclass.
        newPositionFix(positionUpdate);
      }
    }
  }
  
}
