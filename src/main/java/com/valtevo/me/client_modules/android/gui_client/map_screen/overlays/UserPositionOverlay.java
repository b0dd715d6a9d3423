/*
 * The map overlay that shows where the user is: the latest position, and while the user has picked
 * a virtual (manual) position, the real one as well. An address picked from a search becomes the
 * navigation target: the map moves there and a marker shows it. Taps (a touch that does not move
 * farther than the touch slop) go to onTap; subclasses give them a meaning. Markers are drawn
 * centred on their position.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

public class UserPositionOverlay extends ABasicOverlay {

	private final Drawable realMarker;
	private final Drawable manualMarker;
	private final Drawable targetMarker;
	private final int touchSlop;

	/** Replaced, never changed, as position updates may come from any thread. */
	private volatile Coord userPosition;
	private volatile Coord realPosition;

	protected Coord target;
	protected String targetName;

	private final Point tmpPoint = new Point();
	private float downX;
	private float downY;
	private boolean tapping = false;

	public UserPositionOverlay(BasicMapScreen screen, IMapView mapView) {
		super(screen, mapView);
		realMarker = ResourceTranslator.getDrawable(mapView.getContext(), "aq_map_marker_real");
		manualMarker = ResourceTranslator.getDrawable(mapView.getContext(), "aq_map_marker_manual");
		targetMarker = ResourceTranslator.getDrawable(mapView.getContext(), "aq_map_marker_single");
		touchSlop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
		updateUserPosition();
	}

	@Override
	public void updateUserPosition() {
		final PushPluginController ppc = PushPluginController.instance();
		final Coord latest = ppc.getLatestPosition();
		final Coord real = ppc.getLatestRealPosition();
		userPosition = (latest == null) ? null : new Coord(latest);
		realPosition = (real == null) ? null : new Coord(real);
	}

	@Override
	public void draw(Canvas c, IMapView mapView, boolean shadow) {
		if (shadow)
			return;
		drawContent(c, mapView);
		final Coord user = userPosition;
		final Coord real = realPosition;
		if (manuallyPositioning) {
			if (real != null)
				drawMarker(c, mapView, realMarker, real);
			if (user != null)
				drawMarker(c, mapView, manualMarker, user);
		} else if (user != null) {
			drawMarker(c, mapView, realMarker, user);
		}
	}

	/**
	 * Draws the overlay's content below the user's markers; here the searched target.
	 */
	protected void drawContent(Canvas c, IMapView mapView) {
		if (target != null)
			drawMarker(c, mapView, targetMarker, target);
	}

	protected void drawMarker(Canvas c, IMapView mapView, Drawable marker, Coord position) {
		marker.setBounds(markerBounds(mapView, marker, position));
		marker.draw(c);
	}

	protected Rect markerBounds(IMapView mapView, Drawable marker, Coord position) {
		final Point p = mapView.coord2Pixels(position, tmpPoint);
		final int w = marker.getIntrinsicWidth();
		final int h = marker.getIntrinsicHeight();
		return new Rect(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, IMapView mapView) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = e.getX();
			downY = e.getY();
			tapping = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(e.getX() - downX) > touchSlop || Math.abs(e.getY() - downY) > touchSlop)
				tapping = false;
			break;
		case MotionEvent.ACTION_UP:
			if (tapping) {
				tapping = false;
				return onTap((int) e.getX(), (int) e.getY());
			}
			break;
		default:
			tapping = false;
		}
		return false;
	}

	/**
	 * @return true if the tap was taken
	 */
	protected boolean onTap(int x, int y) {
		return false;
	}

	/**
	 * Makes position the navigation target and asks the screen whether Street View knows it.
	 */
	protected void setTarget(Coord position, String name) {
		target = position;
		targetName = name;
		if (position != null)
			screen.updateStreetViewButton(position);
		requestRepaint();
	}

	@Override
	public void handleSearchResult(IAddress result) {
		final String name = result.displayAddress() != null ? result.displayAddress() : result.getAddressLine();
		setTarget(new Coord(result.getPosition()), name);
		mapView.animateTo(target);
	}

	@Override
	public boolean showNavigateToMenuItem() {
		return target != null;
	}

	@Override
	public Coord getNavigationTarget() {
		return target;
	}

	@Override
	public String getNavigationTargetName() {
		return targetName;
	}

	@Override
	public void getContentBoundingCoordinates(Coord upperLeftOut, Coord lowerRightOut) {
		final Coord user = userPosition;
		if (user != null) {
			upperLeftOut.set(user);
			lowerRightOut.set(user);
		}
	}
}
