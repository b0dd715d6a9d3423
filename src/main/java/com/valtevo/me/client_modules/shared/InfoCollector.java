/*
 * Keeps process-wide server names and timestamps in public static fields. getSystemInfo turns
 * them, together with state read from a PushPluginController, into a multi-line diagnostics text.
 * That method is synchronized on the class, so two reports are never built at the same time, but
 * the fields themselves can be written from anywhere at any time.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.social.SocialStatus;
import com.valtevo.trax.client.CommToServer;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Date;

public class InfoCollector {
	
	/**
	 * Null until set; the report then prints the text null, as StringBuffer.append does for a null
	 * String, and the same holds for MIDDLEWARE_SERVER.
	 */
	public static String LOOKUP_SERVER = null;
	
	public static String MIDDLEWARE_SERVER = null;
	
	/**
	 * Milliseconds since the epoch, as java.util.Date expects; while still 0, the report shows the
	 * start of the epoch rather than a blank.
	 */
	public static long LAST_CONNECTION_TIME = 0; // time in ms

	public static long CORE_START_TIME = 0; // time in ms
	
	/**
	 * informs this to have received and accepted an always-latest position update
	 * 
	 * @param pu
	 */
	public static void positionAccepted(PositionUpdate pu) {
		
	}
	
	/**
	 * collects a human readable report of the current system state
	 */
	public static synchronized String getSystemInfo(PushPluginController ppc) {
		// getCurrentStatus must return a non-null status, since its getters are called further
		// down without a check.
		IPluginStatus status = ppc.getCurrentStatus();
		StringBuffer buffer = new StringBuffer();
		buffer.append("Info:\n");
		buffer.append("~~~~~~~\n");
		buffer.append("- version (core/gui): ").append(DefaultOptions.BUILD_NUMBER_CORE).append("/").append(DefaultOptions.BUILD_NUMBER_GUI).append("\n");
		buffer.append("- branding: ").append(DefaultOptions.BRANDING).append('\n');
		buffer.append("- userName: ").append(ppc.getUserName()).append("\n");
		buffer.append("- devicePattern: ").append(ppc.getDeviceString()).append('\n');
		buffer.append("- lookup server: ").append(InfoCollector.LOOKUP_SERVER).append("\n");
		TraXClient trax = ppc.getTraXClient();
		// With no TraXClient a placeholder line is printed; with a client but no connection
		// control or no URLs, no tracking line appears at all.
		if (trax != null) {
			CommToServer commToServer = trax.getConnectionControl();
			if (commToServer != null) {
				String[] trackingURLs = commToServer.getTrackingURLs();
				if (trackingURLs != null) {
					for (int i = 0; i < trackingURLs.length; i++) {
						buffer.append("- tracking url ").append(i).append(": ").append(trackingURLs[i]).append('\n');
					}
				}
			}
		} else {
			buffer.append("- no tracking server yet\n");
		}
		buffer.append("- middleware server: ").append(InfoCollector.MIDDLEWARE_SERVER).append("\n");
		buffer.append("- connected: ").append(status.getConnected()).append("\n");
		buffer.append("- position available: ").append(status.getPositionAvailable()).append("\n");
		buffer.append("- in sleep-mode: ").append(status.isInSleepMode()).append("\n");
		Coord pos = ppc.getLatestPosition();
		if (pos != null) {
			buffer.append("- position:\n");
			buffer.append("    lat:").append(pos.getLat()).append("\n");
			buffer.append("    lon:").append(pos.getLon()).append("\n");
		}
		buffer.append("- core started at: ").append(new Date(CORE_START_TIME).toString()).append("\n");
		buffer.append("- last connection time: ").append(new Date(LAST_CONNECTION_TIME).toString()).append("\n");

		// The social controller's status must be a SocialStatus, or this cast throws
		// ClassCastException.
		SocialStatus socialStatus = (SocialStatus)ppc.getSocialController().getStatus();
		String appId = socialStatus.getFetchedAppId();
		buffer.append("- AppId: ").append(appId != null ? appId : "not fetched yet").append("\n");

		// freeMemory and totalMemory describe the heap currently allocated to the JVM, not its
		// maximum; this last line has no trailing newline.
		buffer.append("- memory: ").append(Runtime.getRuntime().freeMemory()).append(" of ").append(Runtime.getRuntime().totalMemory()).append(" bytes available");
		
		return buffer.toString();
	}
	
	
}
