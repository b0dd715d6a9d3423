/*
 * The map overlay for one channel: a marker for each of its events that has a position, over the
 * user's position. A tap on a marker selects that event, which becomes the navigation target (route
 * button, "navigate there") and the place the street-view button is offered for. The events are
 * re-read on the UI thread whenever the screen invalidates the content; a selected event that is
 * gone is dropped.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;

public class ChannelEventsOverlay extends UserPositionOverlay {

	private final IService service;
	private final Drawable eventMarker;
	private final Drawable selectedMarker;

	/** The events with a position, in the channel's order; replaced on the UI thread only. */
	private IPushEvent[] events = new IPushEvent[0];
	private IPushEvent selected = null;

	/**
	 * @param service the channel, or null when it is unknown (then no events are shown)
	 */
	public ChannelEventsOverlay(BasicMapScreen screen, IMapView mapView, IService service) {
		super(screen, mapView);
		this.service = service;
		eventMarker = ResourceTranslator.getDrawable(mapView.getContext(), "aq_map_marker_channel");
		selectedMarker = ResourceTranslator.getDrawable(mapView.getContext(), "aq_map_marker_channel_current");
		invalidateContentSynch();
	}

	@Override
	public void invalidateContentSynch() {
		final ArrayList<IPushEvent> located = new ArrayList<IPushEvent>();
		if (service != null) {
			for (IPushEvent e : service.getEvents()) {
				if (e.getMapPosition() != null)
					located.add(e);
			}
		}
		events = located.toArray(new IPushEvent[located.size()]);
		if (selected != null) {
			final IPushEvent old = selected;
			selected = null;
			for (IPushEvent e : events) {
				if (e.getID().equals(old.getID()))
					selected = e;
			}
			if (selected == null)
				setTarget(null, null);
			else
				target = selected.getMapPosition();
		}
		requestRepaint();
	}

	@Override
	protected void drawContent(Canvas c, IMapView mapView) {
		for (IPushEvent e : events) {
			if (e != selected)
				drawMarker(c, mapView, eventMarker, e.getMapPosition());
		}
		if (selected != null)
			drawMarker(c, mapView, selectedMarker, selected.getMapPosition());
		else
			super.drawContent(c, mapView);
	}

	/**
	 * Selects the topmost marker under the tap: the selected one, then the others from last drawn.
	 */
	@Override
	protected boolean onTap(int x, int y) {
		if (selected != null && markerBounds(mapView, selectedMarker, selected.getMapPosition()).contains(x, y))
			return true;
		for (int i = events.length - 1; i >= 0; i--) {
			if (markerBounds(mapView, eventMarker, events[i].getMapPosition()).contains(x, y)) {
				selected = events[i];
				setTarget(selected.getMapPosition(), selected.getHeadline());
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean showRouteButton() {
		return true;
	}

	@Override
	public void getContentBoundingCoordinates(Coord upperLeftOut, Coord lowerRightOut) {
		if (events.length == 0) {
			super.getContentBoundingCoordinates(upperLeftOut, lowerRightOut);
			return;
		}
		double north = -90, south = 90, west = 180, east = -180;
		for (IPushEvent e : events) {
			final Coord p = e.getMapPosition();
			north = Math.max(north, p.getLat());
			south = Math.min(south, p.getLat());
			west = Math.min(west, p.getLon());
			east = Math.max(east, p.getLon());
		}
		upperLeftOut.setLat(north);
		upperLeftOut.setLon(west);
		lowerRightOut.setLat(south);
		lowerRightOut.setLon(east);
	}
}
