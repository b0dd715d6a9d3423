/*
 * Stand-in for the MapABC map SDK's Geocoder (com.mapabc.mapapi): hands each lookup on to
 * Android's android.location.Geocoder (from API 33 through its listener form, waiting for the
 * answer). Fails with an IOException when the device has no geocoder backend, the backend reports
 * an error or gives no answer in time; never answers null.
 */
package com.mapabc.mapapi;

import android.content.Context;
import android.location.Address;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Geocoder {

    private static final long TIMEOUT_SECONDS = 60;

    private final android.location.Geocoder geocoder;

    public Geocoder(Context context, String apiKey) {
        geocoder = new android.location.Geocoder(context);
    }

    @SuppressWarnings("deprecation")
    public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        checkPresent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return nonNull(geocoder.getFromLocationName(locationName, maxResults));
        }
        Answer answer = new Answer();
        geocoder.getFromLocationName(locationName, maxResults, answer);
        return answer.await();
    }

    @SuppressWarnings("deprecation")
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        checkPresent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return nonNull(geocoder.getFromLocation(latitude, longitude, maxResults));
        }
        Answer answer = new Answer();
        geocoder.getFromLocation(latitude, longitude, maxResults, answer);
        return answer.await();
    }

    private static void checkPresent() throws IOException {
        if (!android.location.Geocoder.isPresent()) {
            throw new IOException("no geocoder backend on this device");
        }
    }

    private static List<Address> nonNull(List<Address> results) {
        return (results == null) ? new ArrayList<Address>() : results;
    }

    /** The answer of one lookup, which the backend may give on any thread. */
    private static class Answer implements android.location.Geocoder.GeocodeListener {

        private final CountDownLatch done = new CountDownLatch(1);
        private volatile List<Address> results;
        private volatile String error;

        @Override
        public void onGeocode(List<Address> addresses) {
            results = addresses;
            done.countDown();
        }

        @Override
        public void onError(String errorMessage) {
            error = (errorMessage == null) ? "geocoder error" : errorMessage;
            done.countDown();
        }

        List<Address> await() throws IOException {
            try {
                if (!done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new IOException("no geocoder answer in time");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while geocoding");
            }
            if (error != null) {
                throw new IOException(error);
            }
            return nonNull(results);
        }
    }
}
