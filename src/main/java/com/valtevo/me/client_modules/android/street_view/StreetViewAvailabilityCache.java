/*
 * Answers whether a Street View panorama exists near a coordinate, first from a small cache of
 * finished lookups and otherwise by queuing a background HTTP check. checkAvailability matches the
 * cache, then this instance's pending jobs, by distance, and otherwise adds a Query and schedules
 * run on a SingleCPUThread. run fetches the XML, retries after a delay on IOException, then moves
 * the job into the cache (unless it gave up after failed requests) and notifies its waiters. The
 * static cache and jobs lists are shared by all instances and always accessed while holding the
 * jobs lock.
 */
package com.valtevo.me.client_modules.android.street_view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StreetViewAvailabilityCache implements Runnable {

	
	public static byte AVAILABILITY_UNKNOWN = 0;
	public static byte AVAILABLE = 1;
	public static byte NOT_AVAILABLE = 2;
	
	
	private static final int MAX_CACHE_SIZE = 30;
	/**
	 * Coordinates closer than this count as the same place, both for cache hits and for joining a
	 * pending job.
	 */
	private static final double IN_RANGE_HEURISTIC_METERS = 150.0;
	/**
	 * run increments trials before this check, so the request is sent at most three times and the
	 * fourth run gives NOT_AVAILABLE.
	 */
	private static final int MAX_TRIALS = 4;
	private static final int IO_EXCEPTION_DELAY = 2000;
	
	private static ArrayList<Query> cache = new ArrayList<Query>();
	private static ArrayList<Query> jobs = new ArrayList<Query>();
	
	
	private AndroidHttpRequestor2 httpRequestor = new AndroidHttpRequestor2();
	
	
	
	private SingleCPUThread thread = null;
	
	
	private static boolean availabilityChecked = false;
	private static boolean available = false;
	
	/**
	 * Checks once whether any activity handles a google.streetview intent, and keeps that answer
	 * in static fields for the rest of the process.
	 */
	public static boolean isInstalled(Context c) {
		if (availabilityChecked) return available;
		
		Uri uri = Uri.parse("google.streetview:cbll=42.1,11.8");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		List<ResolveInfo> list = c.getPackageManager().queryIntentActivities(
		        intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if (list.size() <= 0) {
			available = false;
		}
		else {
			available = true;			
		}
		
		availabilityChecked = true;
		
		return available;
	}
	
	
	private static class Query {
		Coord coord;
		/** The instance that queued the job; only its worker runs it and only its stop drops it. */
		StreetViewAvailabilityCache owner;
		int trials = 0;
		byte availability = AVAILABILITY_UNKNOWN;
		ArrayList<IStreetViewCheckWaiter> waiter = new ArrayList<IStreetViewCheckWaiter>();
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * Creating the worker under the jobs lock ensures only one thread exists at a time.
	 */
	private void start() {
		synchronized (jobs) {
			if (thread == null) {
				thread = new SingleCPUThread();
				new Thread(thread).start();
			}
		}
	}
	
	
	/**
	 * Clearing the waiters keeps finished requests from calling back; the next checkAvailability
	 * starts a new worker. Jobs of other instances stay, as their workers still run them.
	 */
	public void stop() {
		synchronized (jobs) {
			if (thread != null) {
				thread.die();
			}
			
			for (int i = jobs.size()-1; i >= 0; i--) {
				Query q = jobs.get(i);
				if (q.owner == this) {
					q.waiter.clear();
					jobs.remove(i);
				}
			}
			
			thread = null;
		}
	}
	
	
	public byte checkAvailability(Coord coord, IStreetViewCheckWaiter waiter) {
		if (coord == null) {
			return NOT_AVAILABLE;
		}
		
		synchronized (jobs) {
			
			//check cache first
			for (int i = cache.size()-1; i >= 0; i--) {
				double dist = WGS84.getInstance().getDistanceFast(coord, cache.get(i).coord);
				
				if (dist < IN_RANGE_HEURISTIC_METERS) {
					return cache.get(i).availability;
				}
			}
			
			// A null waiter means a cache-only lookup with no network request.
			if (waiter == null) {
				return AVAILABILITY_UNKNOWN;
			}
			
			
			//check if a query is already in progress
			for (int i = jobs.size()-1; i >= 0; i--) {
				double dist = WGS84.getInstance().getDistanceFast(coord, jobs.get(i).coord);
				
				if (dist < IN_RANGE_HEURISTIC_METERS && jobs.get(i).owner == this) {
					jobs.get(i).waiter.add(waiter);
					return AVAILABILITY_UNKNOWN;
				}
			}
			
			
			
			
			Query nuQuery = new Query();
			nuQuery.coord = new Coord(coord);
			nuQuery.owner = this;
			nuQuery.waiter.add(waiter);
			jobs.add(nuQuery);
			
			//start worker thread
			if (thread == null) {
				start();
			}
			// Each new job schedules exactly one run.
			thread.execute(this);			

		}
		return AVAILABILITY_UNKNOWN;
	}
	
	
	

	public void removeListener(Coord coord, IStreetViewCheckWaiter waiter) {
		synchronized (jobs) {
			for (int i = jobs.size()-1; i >= 0; i--) {
				double dist = WGS84.getInstance().getDistanceFast(coord, jobs.get(i).coord);
				
				if (dist < IN_RANGE_HEURISTIC_METERS && jobs.get(i).owner == this) {
					jobs.get(i).waiter.remove(waiter);
					return;
				}
			}
		}		
	}
	
	
	
	
	public void run() {
		Query currentJob = null;
		synchronized (jobs) {
			// Takes this instance's most recently added job, so newer requests are served first.
			for (int i = jobs.size()-1; i >= 0 && currentJob == null; i--) {
				if (jobs.get(i).owner == this) currentJob = jobs.get(i);
			}
			if (currentJob == null) return;
		}

		byte availability;
		currentJob.trials++;
		if (currentJob.trials >= MAX_TRIALS) {
			availability = NOT_AVAILABLE;
		}
		else {
			try {
				availability = process(currentJob);
			} catch (IOException e) {
				Log.d("Valtevo", "[StreetViewAvailability] IOException: " + e);
				
				// Copied locally because stop may set the field to null from another thread.
				SingleCPUThread threadCopy = thread;
				if (threadCopy != null) {
					threadCopy.executeLater(this, IO_EXCEPTION_DELAY);
				}
				return;
			}
		}

		// process returns -1 when no panorama tag appears, so both -1 and AVAILABILITY_UNKNOWN
		// become NOT_AVAILABLE.
		if (availability < AVAILABLE) {
			availability = NOT_AVAILABLE;
		}
		
		currentJob.availability = availability;
		
		
		
		
		//move from jobs to cache
		synchronized (jobs) {
			jobs.remove(currentJob);

			// An answer given up after failed requests is not cached, so a later check asks again.
			if (currentJob.trials < MAX_TRIALS) {
				cache.add(currentJob);
			}
			// Evicts the oldest entry; the 30th add triggers a removal, so at most 29 entries
			// remain.
			if (cache.size() >= MAX_CACHE_SIZE) {
				cache.remove(0);
			}
			
			for (int i = currentJob.waiter.size()-1; i >= 0; i--) {
				IStreetViewCheckWaiter waiter = currentJob.waiter.get(i);
				// Waiters are called while the jobs lock is held.
				waiter.checkComplete(availability);
			}
			currentJob.waiter.clear();
		}
		
	}
	
	
	
	private byte process(Query currentJob) throws IOException {
		String[] response = httpRequestor.httpRequestGET(DefaultOptions.STREETVIEW_URL + String.format(Locale.US, "%f,%f", currentJob.coord.getLat(), currentJob.coord.getLon()));
		
		for (int i = 0; i < response.length; i++) {
		// An opening tag means panorama data exists; a self-closing tag means there is none.
		if (response[i].contains("<panorama>")) {
			return AVAILABLE;
		}
		else if (response[i].contains("<panorama />") || response[i].contains("<panorama/>")) {
			return NOT_AVAILABLE;
		}
		}
		

		return -1;
	}

}
