/*
 * Holds the client's social state: the kind of last login, the latest check-in and attend info,
 * the Facebook connection state and the fetched app ID. The members are plain unsynchronized
 * getters and setters. setFacebookState also logs a readable label, and setLastLogin reports
 * whether the value changed.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

public class SocialStatus implements ISocialStatus{

	private String fetchedAppId;

	/**
	 * A byte indicating the kind of the current user's last login.
	 */
	private byte lastLogin = 0;

	/**
	 * A CheckinAttendInfo, containing the latest information regarding attending
	 * and checking-in.
	 */
	private CheckinAttendInfo latestCheckinAttendInfo = new CheckinAttendInfo();

	/**
	 * A byte indicating the state of the facebook connection (see stateToString).
	 */
	private byte facebookStatus = 1;

	public SocialStatus (){
		// Repeats the default of 1 through the setter, so the initial state is logged when verbose
		// logging is enabled.
		setFacebookState((byte)1);
	}

	public byte getLastLogin() {
		return lastLogin;
	}
	
	/**
	 * Returns whether the value differed, e.g. 0 to 2 gives true and 2 to 2 gives false; the value
	 * is written either way.
	 */
	public boolean setLastLogin(byte nuLastLogin){
		boolean changed = this.lastLogin != nuLastLogin;
		this.lastLogin = nuLastLogin;
		return changed;
	}

	/**
	 * The info is stored as given; a null passes straight through to getUserCheckinAttendInfo.
	 */
	public void setLatestCheckinAttendInfo(CheckinAttendInfo nuInfo){
		this.latestCheckinAttendInfo = nuInfo;
	}
	
	public ICheckinAttendInfo getUserCheckinAttendInfo() {
		return latestCheckinAttendInfo;
	}
	
	public byte getFacebookState() {
		return facebookStatus;
	}
	
	public void setFacebookState (byte nuState){
		if (CoreLog.canLogV()){
			CoreLog.v("[SocialStatus] New facebook state: " + stateToString(nuState));
		}
		facebookStatus = nuState;
	}
	
	/**
	 * Used only for verbose logging; unrecognised values map to "?".
	 */
	private String stateToString (byte state){
		switch (state){
		case 0:
			return "no valid access token (== not logged in)";
		case 1:
			return "not checekd yet";
		case 2:
			return "loggen in!";
		default:
			return "?";
		}
	}
	
	public void setFetchedAppId(String fetchedAppId) {
		this.fetchedAppId = fetchedAppId;
	}
	
	public String getFetchedAppId() {
		return this.fetchedAppId;
	}
	
	public boolean hasFetchedAppId() {
		// Both null and empty, as judged by Utilities.isNullOrEmpty, count as not fetched.
		return !Utilities.isNullOrEmpty(this.fetchedAppId);
	}


}
