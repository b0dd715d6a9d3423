/*
 * Checks the stored Facebook access token by requesting the user's name and picture from the Graph
 * API. A valid JSON reply without an "error" key stores the user's id, name and picture and
 * notifies state 2. A missing token, an HTTP error response, an error reply or an unparsable body
 * all go to fbAuthenticationErrorOccurred. An empty response instead throws IOException to the
 * caller. Running out of trials is handled like an authentication failure.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

public class FacebookConnectionTestJob extends SocialJob{

	public FacebookConnectionTestJob (SocialController fbController){
		super(fbController);
	}
	
	protected boolean readyForProcessing (){
		return true;
	}
	
	public void doProcess (SocialWorker facebookWorker, IHttpRequestor httpRequestor) throws IOException{
		
		// The local contact must be a Login, otherwise the cast throws ClassCastException.
		String at = ((Login)socialController.getLocalFbContact()).getAccessToken();
		if (at == null){
			socialController.fbAuthenticationErrorOccurred(this);
			return;
		}
		
		// The token is URL-encoded only when DefaultOptions.URL_ENCODE_ACCESS_TOKEN is set.
		String url = DefaultOptions.FACEBOOK_GRAPH_URL + "/me?fields=name,picture&access_token=" + (DefaultOptions.URL_ENCODE_ACCESS_TOKEN ? Util.urlEncode(at) : at);

		String[] responseArray;
		try{
			responseArray = httpRequestor.httpRequestGET(url);
		}
		catch (HttpResponseException e){
			socialController.fbAuthenticationErrorOccurred(this);
			return;
		}
		if (responseArray == null || responseArray.length < 1){
			// Unlike the authentication cases, this propagates to the caller.
			throw new IOException ("[FacebookConnectionTestJob] Empty response! Rescheduled.");
		}
		
		// merge the response lines to one string
		String response = responseArray[0];
		int responseLines = responseArray.length;
		// Multi-line responses are joined without separators before parsing.
		if (responseLines > 1){
			StringBuffer buffer = new StringBuffer(responseArray[0]);
			for (int ii = 1; ii < responseLines; ii++){
				buffer.append(responseArray[ii]);
			}
			response = buffer.toString();
		}
		
			try {
				JSONObject responseJSON = new JSONObject(response);
				if (responseJSON.has("error")){
					if (CoreLog.canLogV()){
						CoreLog.v("[FacebookConnectionTestJob] error response with type: " + responseJSON.optString("type", "unknown"));
						CoreLog.v("[FacebookConnectionTestJob] ... and message: " + responseJSON.optString("message", "none"));
					}
					socialController.fbAuthenticationErrorOccurred(this);
				}
				else{
					if (CoreLog.canLogV()) CoreLog.v("[FacebookConnectionTestJob] connection test successful, response: " + responseJSON);
					// Missing fields are passed on as null.
					socialController.setFBUser(
						responseJSON.optString("id", null),
						responseJSON.optString("name", null),
						responseJSON.optString("picture", null));
					socialController.notifyFacebookState((byte)2);
				}
			}
			catch (JSONException e){
				if (CoreLog.canLogE()) CoreLog.e("[FacebookConnectionTestJob] JSONexception: " + e + ". Guess: Not connected to FB.");
				socialController.fbAuthenticationErrorOccurred(this);
			}
	}
	
	/**
	 * Exhausting the trials reports an authentication error rather than leaving the connection
	 * state unresolved.
	 */
	protected void tooManyTrials(SocialWorker worker) {
		socialController.fbAuthenticationErrorOccurred(this);
		CoreLog.w("[FacebookConnectionTestJob] too may trials. Aborted.");
	}

	/**
	 * Runs before any Facebook connection or app ID is established, so it requires neither.
	 */
	public boolean needsFbConnection (){
		return false;
	}
	
	public boolean needsAppId (){
		return false;
	}

}
