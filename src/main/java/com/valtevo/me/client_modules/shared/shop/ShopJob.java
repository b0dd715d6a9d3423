/*
 * A base for server-backed shop jobs that decides when to re-fetch, applies fetched JSON and
 * reports loading-state and content changes to registered listeners. A scheduler first calls
 * tryLoadingNow. It checks freshness against a timestamp and the controller's position ID, counts
 * the attempts and asks the subclass through shouldTryLoading. Once data arrives, process records
 * the time and position and delegates to doProcess. It then sets the state from the result.
 * completeUrlForProcessing builds request URLs from the nonce, session and user data held by the
 * controller's plugin controller. The listener vector is shared across threads and guarded by its
 * own monitor.
 */
package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.UrlUtils;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Vector;

abstract public class ShopJob implements IShopJob {

	protected final ShopController shopController;
	
//*
//* attributes
//*
	
	private static int globalListenerCount = 0;
	
	/**
	 * Counts tryLoadingNow calls made while the content was not alive. Successful processing and
	 * retry reset it to 0, and once it exceeds getMaxTrials the job stops asking to load.
	 */
	private int trials = 0;

	/**
	 * Changed only through setLoadingState so listeners see every transition. This class itself
	 * writes 3 after successful processing or on still-valid content, and 4 after failed
	 * processing or exhausted trials.
	 */
	private byte loadingState = 0;
	
	/**
	 * 0 makes tryLoadingNow treat the content as expired for any realistic validity time;
	 * invalidateLastUpdate restores it to 0 for the same effect.
	 */
	private long latestUpdateStamp = 0;
	
	/**
	 * The controller's position ID at the last process call. tryLoadingNow compares it with the
	 * current ID to detect a newer position.
	 */
	private int latestUpdatePositionID = 0;

	private String url;
	
	/**
	 * All access, including notification, synchronizes on this vector itself.
	 */
	protected Vector jobListeners = new Vector(1);

//*
//* constructor etc.
//*
	
	public ShopJob (ShopController sc){
		this(sc, "");
	}
	
	public ShopJob (ShopController sc, String url){
		shopController = sc;
		this.url = url;
	}
	
//*
//* preparing & process stuff
//*

	public final void process (ShopWorker worker, JSONObject update) throws JSONException{
		latestUpdateStamp = System.currentTimeMillis();
		// Passes doProcess whether the position ID moved since the last call, e.g. old 5 and
		// controller now 6 gives true; the first call compares against 0.
		int oldPosId = latestUpdatePositionID;
		latestUpdatePositionID = shopController.getLastPositionID();
		// The stamp and position ID are already updated when this runs. If doProcess throws,
		// neither trials nor state change.
		boolean ret = doProcess(worker, update, oldPosId != latestUpdatePositionID);
		if (ret){
			trials = 0;
			setLoadingState((byte) 3);
		}
		else {
			handleFail();
			setLoadingState((byte) 4);
		}
	}

	/**
	 * template method, called when processing failed
	 */
	protected void handleFail (){
	}

	/**
	 * Must return true if the job wants to re-pull it's server-data.
	 */
	protected abstract boolean shouldTryLoading ();
	
	
	/**
	 * checks whether the jobs content is still valid for the current
	 * position and counts the loading trials.
	 * 
	 * @return if you are the one who has to fire off the job, tryload must
	 * 		return true!
	 */
	public boolean tryLoadingNow(){
		
		// For example, a validity time of 60000 ms with the last update 30000 ms ago counts as
		// alive.
		boolean alive = System.currentTimeMillis() - latestUpdateStamp < getValidityTime();
		// A null controller makes this false, so such a job is never considered alive.
		boolean posCurrent = shopController != null && latestUpdatePositionID >= shopController.getLastPositionID();
		
		if (alive && !posCurrent){
			CoreLog.e("[ShopJob] Re-pulling " + this.toString() + " because of invalidated position!");
		}
		
		alive = alive && posCurrent;
		
		if (alive) setLoadingState((byte) 3);
		// A trial is counted even when shouldTryLoading later declines.
		if (!alive) trials++;
		// This is checked even when alive. With the default limit of 10, the eleventh non-alive
		// call without a reset fails, and every later call returns false until retry.
		boolean failed = trials > getMaxTrials();
		
		if (failed){
			setLoadingState((byte) 4);
		}
		
		// True only for a job that has not failed, is stale or behind the position, and wants to
		// load.
		return !failed && !alive && shouldTryLoading();
	}
	
	protected int getMaxTrials (){
		return 10;
	}
	
	/**
	 * Listeners are notified even if the new state equals the old one.
	 */
	public void setLoadingState (byte newLoadingState){
		byte oldState = this.loadingState;
		this.loadingState = newLoadingState;
		notifyLoadingStateChange(oldState, loadingState);
	}
	
	public byte getLoadingState (){
		return loadingState;
	}
	
	public void setBasicUrl (String url){
		this.url = url;
	}
	
	public void invalidateLastUpdate (){
		latestUpdateStamp = 0;
	}
	
	public String getBasicUrl (){
		return url;
	}
	
	protected String completeUrlForProcessing (boolean addPosition, boolean addDevice){
		return completeUrlForProcessing(getBasicUrl(), addPosition, addDevice);
	}
	
	protected String completeUrlForProcessing (String basicURL, boolean addPosition, boolean addDevice){
		// Returns null without a controller or without a usable hashed nonce, so callers must
		// handle null.
		if (shopController == null) return null;
		
		PushPluginController ppc = shopController.getPluginController();
		
		String[] hashAndSessionId = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
		if (hashAndSessionId == null || hashAndSessionId.length != 2 || hashAndSessionId[0] == null) return null;
		
		// Every parameter is appended with a leading '&', so basicURL should already contain its
		// query part. The device identification and the user name are URL-encoded.
		StringBuffer retBuilder = new StringBuffer(basicURL);

		retBuilder.append('&').append("hashedNonce").append('=').append(hashAndSessionId[0]);
		retBuilder.append('&').append("sessionId").append('=').append(hashAndSessionId[1]);
		
		//add the device identification
		if (addDevice && ppc.getPlatformHandler() != null){
			IPlatformHandler platformHandler = ppc.getPlatformHandler();
			String device = platformHandler == null ? "" : platformHandler.getDeviceIdentification();
			if (device != null && device.length() > 0) retBuilder.append('&').append("device").append('=').append(Util.urlEncode(device));
		}
		
		if (addPosition){
			Coord position = ppc.getLatestPosition();
			// Without a known position the coordinates are silently omitted.
			if (position != null){
				retBuilder.append('&').append("lat").append('=').append(Utilities.getDelocalizedNumberString(position.getLat()));
				retBuilder.append('&').append("lon").append('=').append(Utilities.getDelocalizedNumberString(position.getLon()));
			}
		}
		// Language, country code and username are appended regardless of the flags.
		retBuilder.append('&').append("language").append('=').append(DefaultOptions.LANGUAGE_CODE);
		// append the country code to the request string
		UrlUtils.appendCountryCode(retBuilder);
		
		//append the username
		retBuilder.append('&').append("traxUsername").append('=').append(Util.urlEncode(ppc.getUserName()));
		return retBuilder.toString();
	}
	
	public abstract long getValidityTime ();
	
	
	
//* ************************************** *
//* multithreaded listener attend/disattend *
//* ************************************** *

		
	public void addJobListener (IShopJobListener nuJobListener){
		// Duplicates, as judged by equals, are ignored.
		synchronized(jobListeners){
			if (!jobListeners.contains(nuJobListener))
				jobListeners.addElement(nuJobListener);
		}
	}
	
	public void removeJobListener (IShopJobListener toRemove){
		synchronized(jobListeners){
			if (jobListeners.removeElement(toRemove)){
			}
		}
	}
	
	public void removeAllJobListeners (){
		synchronized (jobListeners){
			jobListeners.removeAllElements();
		}
	}
	
//* ******************************************* *
//* multithreaded job-loading status propagation *
//* ******************************************* *
	
	protected void notifyLoadingStateChange (byte oldState, byte nuState){
		synchronized (jobListeners) {
			// Walking backwards means a listener that removes itself from within its callback on
			// this thread does not cause another listener to be skipped.
			for (int ii = jobListeners.size()-1; ii >= 0; ii--)
				((IShopJobListener)jobListeners.elementAt(ii)).handleLoadingStatusChanged(this, oldState, nuState);
		}
	}
	
	public void retry (){
		// Clears only the trial counter; the loading state stays until the next tryLoadingNow or
		// process call.
		trials = 0;
	}
	
// forced overrides
	
	public abstract String createProcessUrl();
	
	public abstract boolean doProcess (ShopWorker worker, JSONObject json, boolean positionChanged) throws JSONException;
	
	protected void notifyContentChanged (){
		synchronized (jobListeners) {
			for (int ii = jobListeners.size()-1; ii >= 0; ii--)
				((IShopJobListener)jobListeners.elementAt(ii)).handleContentChanged(this);
		}
	}
}
