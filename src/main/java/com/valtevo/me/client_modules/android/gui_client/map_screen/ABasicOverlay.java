/*
 * The content layer of the map screen, free of any map SDK's types: it draws onto the map, takes
 * touches, and answers what the screen asks about searches, menus, dialogs and the navigation
 * target. BasicMapScreen creates one through MapOverlayFactory, hands it to the map view and
 * forwards lifecycle, key, status and position calls. The defaults here do nothing and claim
 * nothing; subclasses override what their kind of content needs.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

public abstract class ABasicOverlay {

	protected final BasicMapScreen screen;
	protected final IMapView mapView;

	/** Set from any thread by the screen's status updates. */
	protected volatile boolean manuallyPositioning = false;

	public ABasicOverlay(BasicMapScreen screen, IMapView mapView) {
		this.screen = screen;
		this.mapView = mapView;
	}

	/**
	 * Called on the UI thread once per frame pass, first with shadow true, then with false.
	 */
	public abstract void draw(Canvas c, IMapView mapView, boolean shadow);

	/**
	 * @return true if the overlay took the event, so the map does not pan
	 */
	public boolean onTouchEvent(MotionEvent e, IMapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent e, IMapView mapView) {
		return false;
	}

	public void setManualPositioned(boolean manuallyPositioning) {
		this.manuallyPositioning = manuallyPositioning;
	}

	public boolean showRouteButton() {
		return false;
	}

	public void cleanUp() {
	}

	public boolean alwaysShowSearchBar() {
		return false;
	}

	/**
	 * @return true if doSearch runs searches instead of the screen's geocoder
	 */
	public boolean hasSearchResultFinder() {
		return false;
	}

	/**
	 * Must dismiss BasicMapScreen.WAIT_DIALOG_ID itself, which the screen shows first.
	 */
	public void doSearch(String query) {
	}

	/**
	 * @return a handler for the screen's geocoder results, or null to let the screen show them
	 */
	public ISearchResultHandler getSearchResultHandler() {
		return null;
	}

	/**
	 * The address the user picked from a search; called on the UI thread.
	 */
	public void handleSearchResult(IAddress result) {
	}

	public boolean showGotoMenu() {
		return true;
	}

	public void enrichMenu(Activity activity, Menu menu) {
	}

	public boolean showNavigateToMenuItem() {
		return false;
	}

	public Coord getNavigationTarget() {
		return null;
	}

	public String getNavigationTargetName() {
		return null;
	}

	/**
	 * @return the dialog for id, or null if it is not this overlay's
	 */
	public Dialog onCreateDialog(int id) {
		return null;
	}

	public boolean shouldShowQuicktip(byte tipId) {
		return false;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Fills both corners in place with the box around the overlay's content.
	 */
	public void getContentBoundingCoordinates(Coord upperLeftOut, Coord lowerRightOut) {
	}

	public void updateUserPosition() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent e) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent e) {
		return false;
	}

	/**
	 * Re-reads the content; called on the UI thread.
	 */
	public void invalidateContentSynch() {
	}

	public void requestRepaint() {
		mapView.postInvalidate();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void bearingChanged(boolean compassActive, float bearing) {
	}
}
