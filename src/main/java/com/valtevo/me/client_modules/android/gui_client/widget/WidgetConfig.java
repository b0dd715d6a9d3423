/*
 * Holds the state of one home-screen widget. It records the widget ID it was made for, the service
 * it shows and the index of the event currently shown. It also keeps the service icon URL, a
 * snapshot of the last event content pushed to it and the time of the last user interaction.
 * Objects are plain mutable holders with no synchronization, and Clone builds an independent copy
 * that shares only the immutable String references.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

public class WidgetConfig {

	/**
	 * Integer.MIN_VALUE and Long.MIN_VALUE mark unset IDs. WidgetControlService treats a stored
	 * service ID equal to Long.MIN_VALUE as no service assigned and skips that widget.
	 */
	private int widgetID = Integer.MIN_VALUE;
	private long serviceID = Long.MIN_VALUE;
	
	private int currentEventIndex = 0;
	
	/**
	 * String fields start empty rather than null, so they stay non-null unless a setter is given
	 * null.
	 */
	private String serviceIconUrl = "";
	
	private int updateCounter = 0;
	private String lastUpdateEventID = "";
	private String lastUpdateHeadline = "";
	private String lastUpdateSnippet = "";
	private String lastUpdateDistance = "";
	private String lastUpdatePosFrom = "";
	private String lastUpdatePicUrl = "";
	
	private long lastInteractionTime = 0;
	
	
	/**
	 * widgetID is fixed here and has no setter, and every other field keeps its default.
	 */
	public WidgetConfig(int widgetID) {
		super();
		this.widgetID = widgetID;
	}

	/**
	 * Copies field by field. Any new field must be added here too, or clones get its default
	 * instead of the source's value.
	 */
	public WidgetConfig Clone() {
		WidgetConfig ret = new WidgetConfig(this.widgetID);
		ret.serviceID = this.serviceID;
		ret.currentEventIndex = this.currentEventIndex;
		ret.serviceIconUrl = this.serviceIconUrl;
		ret.updateCounter = this.updateCounter;
		ret.lastUpdateEventID = this.lastUpdateEventID;
		ret.lastUpdateHeadline = this.lastUpdateHeadline;
		ret.lastUpdateSnippet = this.lastUpdateSnippet;
		ret.lastUpdateDistance = this.lastUpdateDistance;
		ret.lastUpdatePosFrom = this.lastUpdatePosFrom;
		ret.lastUpdatePicUrl = this.lastUpdatePicUrl;
		ret.lastInteractionTime = this.lastInteractionTime;
		return ret;
	}
	
	/**
	 * Forgets what the widget showed last, so the next update draws over the view put up since.
	 */
	public void clearLastUpdate() {
		updateCounter = 0;
		lastUpdateEventID = "";
		lastUpdateHeadline = "";
		lastUpdateSnippet = "";
		lastUpdateDistance = "";
		lastUpdatePosFrom = "";
		lastUpdatePicUrl = "";
	}
	
	public int getWidgetID() {
		return widgetID;
	}

	public long getServiceID() {
		return serviceID;
	}

	public void setServiceID(long serviceID) {
		this.serviceID = serviceID;
	}

	public void setCurrentEventIndex(int currentEventIndex) {
		this.currentEventIndex = currentEventIndex;
	}

	public int getCurrentEventIndex() {
		return currentEventIndex;
	}

	public String getServiceIconUrl() {
		return serviceIconUrl;
	}

	public void setServiceIconUrl(String nuIconUrl) {
		this.serviceIconUrl = nuIconUrl;
	}
	
	public int getUpdateCounter() {
		return updateCounter;
	}

	public void setUpdateCounter(int updateCounter) {
		this.updateCounter = updateCounter;
	}

	public String getLastUpdateEventID() {
		return lastUpdateEventID;
	}

	public void setLastUpdateEventID(String lastUpdateEventID) {
		this.lastUpdateEventID = lastUpdateEventID;
	}

	public String getLastUpdateHeadline() {
		return lastUpdateHeadline;
	}

	public void setLastUpdateHeadline(String lastUpdateHeadline) {
		this.lastUpdateHeadline = lastUpdateHeadline;
	}

	public String getLastUpdateSnippet() {
		return lastUpdateSnippet;
	}

	public void setLastUpdateSnippet(String lastUpdateSnippet) {
		this.lastUpdateSnippet = lastUpdateSnippet;
	}

	public String getLastUpdateDistance() {
		return lastUpdateDistance;
	}

	public void setLastUpdateDistance(String lastUpdateDistance) {
		this.lastUpdateDistance = lastUpdateDistance;
	}

	public String getLastUpdatePosFrom() {
		return lastUpdatePosFrom;
	}

	public void setLastUpdatePosFrom(String lastUpdatePosFrom) {
		this.lastUpdatePosFrom = lastUpdatePosFrom;
	}

	public String getLastUpdatePicUrl() {
		return lastUpdatePicUrl;
	}

	public void setLastUpdatePicUrl(String lastUpdatePicUrl) {
		this.lastUpdatePicUrl = lastUpdatePicUrl;
	}

	public long getLastInteractionTime() {
		return lastInteractionTime;
	}

	public void setLastInteractionTime(long lastInteractionTime) {
		this.lastInteractionTime = lastInteractionTime;
	}

	@Override
	public String toString() {
		// Formats as widgetID:serviceID(headline), e.g. 7:42(Hello). This is the form written to
		// the log when an unused config is removed.
		return widgetID + ":" + serviceID + "(" + lastUpdateHeadline + ")";
	}

}
