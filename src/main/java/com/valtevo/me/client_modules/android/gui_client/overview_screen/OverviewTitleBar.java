/*
 * The headline bar of an overview that shows the channels of one bundle: the bundle's icon and
 * name.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Shows the bundle's name as bold text and, once its picture has loaded, the bundle's icon as a
 * left compound drawable.
 */
public class OverviewTitleBar extends TextView implements IPictureChangedListener {

	/**
	 * The picture this bar is registered with; pictureChanged ignores any other picture, so late
	 * reports from an icon dropped by an earlier setBundleService change nothing.
	 */
	private ILoadedPicture icon;

	public OverviewTitleBar(Activity a) {
		super(a);
		setGravity(Gravity.CENTER_VERTICAL);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(PluginColors.listscreen_Headline);
		setBackgroundColor(PluginColors.backpane);
		int padding = GuiSettings.getDDP(6);
		setPadding(padding, padding, padding, padding);
		setCompoundDrawablePadding(padding);
	}

	/**
	 * Resets text and icon, unregisters from the previous picture, then registers for the new one;
	 * a picture that has already finished loading is applied at once through pictureChanged, and a
	 * service without icon URL leaves the bar text only.
	 */
	public void setBundleService(IService s) {
		setText(s.getName());
		setCompoundDrawables(null, null, null, null);
		dropIcon();
		if (s.getIconUrl() != null) {
			icon = PushPluginController.instance().getPictureController().getPicture(s.getIconUrl(), this);
			if (icon.hasFinishedLoading()) {
				pictureChanged(icon);
			}
		}
	}

	@Override
	public void pictureChanged(final ILoadedPicture picture) {
		// The drawable is built and set through post, on the view's thread, so the picture may be
		// reported from any thread; pictures that are not Bitmaps are skipped.
		if (picture == icon && picture.picture() instanceof Bitmap) {
			post(new Runnable() {
				public void run() {
					BitmapDrawable d = new BitmapDrawable(getResources(), (Bitmap) picture.picture());
					// The icon is drawn at half the channel logo size.
					d.setBounds(0, 0, PluginLayout.SERVICE_LOGO_WIDTH / 2, PluginLayout.SERVICE_LOGO_HEIGHT / 2);
					setCompoundDrawables(d, null, null, null);
				}
			});
		}
	}

	private void dropIcon() {
		if (icon != null) {
			icon.removePictureChangedListener(this);
			icon = null;
		}
	}

	/**
	 * Unregisters from the icon so the picture no longer calls back into this view.
	 */
	public void cleanUp() {
		dropIcon();
	}
}
