/*
 * The map overlay for picking a virtual (manual) position: a tap on the map makes the tapped point
 * the position the program works with, through the controller's manual positioning. Its footer
 * asks the user to pick a position, or, once one is set, offers to return to the real position.
 * The footer follows the controller's status on the UI thread (invalidateContentSynch).
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.view.View;
import android.view.ViewGroup;

import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.PushPluginController;

public class PickPositionOverlay extends UserPositionOverlay {

	private View footer = null;
	/** Whether the footer shown is the one for a set position. */
	private boolean footerForSetPosition;

	public PickPositionOverlay(BasicMapScreen screen, IMapView mapView) {
		super(screen, mapView);
		manuallyPositioning = PushPluginController.instance().getCurrentStatus().isManuallyPositioning();
		updateFooter();
	}

	@Override
	protected boolean onTap(int x, int y) {
		PushPluginController.instance().setManualPosition(mapView.pixels2Coord(x, y, null));
		manuallyPositioning = true;
		updateUserPosition();
		updateFooter();
		requestRepaint();
		return true;
	}

	private void returnToRealPosition() {
		PushPluginController.instance().setManualPosition(null);
		manuallyPositioning = false;
		updateUserPosition();
		updateFooter();
		requestRepaint();
	}

	@Override
	public void invalidateContentSynch() {
		updateFooter();
	}

	private void updateFooter() {
		final boolean positionSet = manuallyPositioning;
		if (footer != null && footerForSetPosition == positionSet)
			return;
		if (footer != null && footer.getParent() != null)
			((ViewGroup) footer.getParent()).removeView(footer);
		footer = screen.getMapScreen().getLayoutInflater().inflate(
				ResourceTranslator.getLayoutId(positionSet ? "aq_post_pos_footer" : "aq_pick_pos_footer"), null);
		footerForSetPosition = positionSet;
		if (positionSet) {
			footer.findViewById(ResourceTranslator.getWidgetId("but_revert_to_real_position"))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							returnToRealPosition();
						}
					});
		}
		screen.setContentFooter(footer);
	}

	@Override
	public boolean shouldShowQuicktip(byte tipId) {
		return tipId == QuickTipDialog.QUICK_TIP_FIRST_MAP;
	}
}
