/*
 * Fetches an app ID by sending branding, distinguisher, the latest real position and language as a
 * GET query. The concatenated response body is handed to socialController.appIdFetched. The
 * scheduled flag is set in preExecute and cleared by undoPreExecution or after a successful fetch.
 * isScheduled exposes it to callers. Without a real position the job re-queues itself on the
 * worker instead of requesting.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;
import java.util.Arrays;

/**
 * fetches an appId for the specified branding and position.
 */
public class AppIdFetchJob extends SocialJob {
	
	/** exclusive scheduling: */
	private boolean scheduled = false;

	public AppIdFetchJob (SocialController socialController){
		super(socialController);
	}

	public void doProcess (SocialWorker facebookWorker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
		
		Coord latestRealPosition = PushPluginController.instance().getLatestRealPosition();
		// No real position yet, so the job is handed back to the worker and stops; scheduled stays
		// true.
		if (latestRealPosition == null){
    		facebookWorker.addJob(this, false);
    		return;
		}
		
		StringProvider sp = (StringProvider) StringProvider.instance();
		String url = sp.getURL((byte) 49);
		
		StringBuffer params = new StringBuffer("?");
		append(params, "branding", DefaultOptions.BRANDING);
		append(params, "appIdDist", DefaultOptions.APP_ID_DISTINGUISHER);
		// Coordinates are turned into text by plain string concatenation, and no value is
		// URL-encoded.
		append(params, "lat", "" + latestRealPosition.getLat());
		append(params, "lng", "" + latestRealPosition.getLon());
		append(params, "lnk", DefaultOptions.LANGUAGE_CODE);
		append(params, "lnk", DefaultOptions.LANGUAGE_CODE);
		
		if (CoreLog.canLogV()){
			CoreLog.v("[AppIdFetchJob] pulling facebook app id with:");
			CoreLog.v("[AppIdFetchJob]     url: " + url);
			CoreLog.v("[AppIdFetchJob]     post parameters: " + params);
		}
		
		String[] response = httpRequestor.httpRequestGET(url + params.toString());
		// An empty response throws before scheduled is cleared.
		if (response == null || response.length < 1){
			throw new IOException ("[AppIdFetchJob] empty response!");
		}
		if (CoreLog.canLogV()) CoreLog.v("[AppIdFetchJob] server response: " + Arrays.toString(response));
		
		// Lines are joined without separators, e.g. ["12","34"] becomes "1234".
		StringBuffer nuAppID = new StringBuffer(response[0]);
		for (int ii = 1; ii < response.length; ii++){
			nuAppID.append(response[ii]);
		}
		
		socialController.appIdFetched(nuAppID.toString());
    	scheduled = false;
	}
	
	protected void preExecute() {
		// Marks the job scheduled before the superclass runs its own preparation.
		this.scheduled = true;
		super.preExecute();
	}

	protected void undoPreExecution() {
		this.scheduled = false;
		super.undoPreExecution();
	}

	protected boolean readyForProcessing() {
		return true;
	}
	
	/**
	 * Needs neither a Facebook connection nor an app ID, since this job is what supplies the app
	 * ID.
	 */
	public boolean needsFbConnection (){
		return false;
	}
	
	public boolean needsAppId (){
		return false;
	}
	
	/**
	 * A null value becomes empty. '&' is added unless the buffer is empty or already ends with
	 * '&', e.g. "a=1" plus ("b","2") gives "a=1&b=2", while an empty buffer gives "b=2".
	 */
	public static void append (StringBuffer toEnlarge, String key, String value){
		if (value == null) value = "";
		if (toEnlarge.length() > 0 && toEnlarge.charAt(toEnlarge.length() - 1) != '&') toEnlarge.append('&');
		toEnlarge.append(key).append('=').append(value);
	}
	
	public boolean isScheduled (){
		return scheduled;
	}
}
