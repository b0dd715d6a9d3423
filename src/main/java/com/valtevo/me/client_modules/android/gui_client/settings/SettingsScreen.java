/*
 * The channel manager: the GPS accuracy profile on a slider (see GPSControl), then the user's
 * channels (not those the overview shows as pages), bundle members indented under their bundle,
 * each top-level one with a button to unsubscribe it.
 * The channel given as the long extra "start_center_id" is highlighted and scrolled into view.
 * The list follows the channels while the screen is in front. The first time the screen opens,
 * the quick tip about it is shown.
 */
package com.valtevo.me.client_modules.android.gui_client.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;

/**
 * The screen listens for channel changes only between onResume and onPause. Each of the four
 * callbacks rebuilds the whole list.
 */
public class SettingsScreen extends ValtevoActivity implements IServiceListener {

	/**
	 * Used as the id for both showDialog and createDialog.
	 */
	private static final int QUICK_TIP_DIALOG = 771;

	private LinearLayout channelRows;
	private View gpsBar;
	private TextView gpsText;
	/**
	 * This is the row of the "start_center_id" channel from the latest fill. It is null when that
	 * channel is not listed.
	 */
	private View centerRow;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		setTitle(getString(ResourceTranslator.getStringId("settings")));
		// This must come before setContentView below, because Android rejects window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_services"));
		getWindow().setBackgroundDrawable(new ColorDrawable(PluginColors.background));

		View gpsRow = findViewById(ResourceTranslator.getWidgetId("services_position_slider_row"));
		if (PluginLayout.SETTINGS_GPSROW_USE_DRAWABLE_BACK) {
			gpsRow.setBackgroundResource(ResourceTranslator.getDrawableId(PluginLayout.SETTINGS_GPSROW_BACK_DRAWABLE_NAME));
		} else {
			gpsRow.setBackgroundColor(PluginColors.settings_GpsRowBackgroundColor);
		}
		gpsText = (TextView) findViewById(ResourceTranslator.getWidgetId("services_position_slider_explanator"));
		FrameLayout barSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("services_position_bar_spacer"));
		// gpsBar is the spacer frame that holds the SeekBar, so the profile colour fills the area
		// behind the slider.
		gpsBar = barSpacer;
		SeekBar bar = new SeekBar(this);
		// With max 3 the slider positions 0 to 3 map one-to-one onto the profiles, so the progress
		// fits in a byte.
		bar.setMax(GPSControl.HIGHEST_PROFILE);
		bar.setProgress(GPSControl.instance().getCurrentProfile(this));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress during setup also reports a change. This guard makes only user moves
				// store and apply a profile, and that happens on every step while dragging.
				if (fromUser) {
					GPSControl.instance().setProfile(SettingsScreen.this, (byte) progress);
					showGpsProfile();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		barSpacer.addView(bar);
		showGpsProfile();

		channelRows = (LinearLayout) findViewById(ResourceTranslator.getWidgetId("content"));
		// The container shows the separator colour. Rows leave a 1 px bottom margin, so that
		// colour appears as a line between them.
		channelRows.setBackgroundColor(PluginColors.settings_RowSeparator);
		if (QuickTipDialog.shouldShowQuicktip(this, QuickTipDialog.QUICK_TIP_FIRST_SERVICES)) {
			showDialog(QUICK_TIP_DIALOG);
		}
	}

	/**
	 * The profile is read back from the preferences rather than from the slider.
	 * settings_GpsStateColors needs an entry for each profile 0 to 3. Only profile 3 shows
	 * "gps_setting_high"; profiles 0 to 2 all show "gps_setting_medium".
	 */
	private void showGpsProfile() {
		byte profile = GPSControl.instance().getCurrentProfile(this);
		gpsBar.setBackgroundColor(PluginColors.settings_GpsStateColors[profile]);
		gpsText.setText(ResourceTranslator.getString(this, profile == GPSControl.HIGHEST_PROFILE ? "gps_setting_high" : "gps_setting_medium"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening starts before the fill, so a change that arrives during or after it still
		// triggers another rebuild.
		PushPluginController.instance().addServiceListener(this);
		fillChannels();
	}

	@Override
	protected void onPause() {
		PushPluginController.instance().removeServiceListener(this);
		super.onPause();
	}

	private void fillChannels() {
		// The list is rebuilt from scratch. centerRow is reset so that a row from an earlier fill
		// is never scrolled to.
		channelRows.removeAllViews();
		centerRow = null;
		// When the extra is absent, Long.MIN_VALUE is used, so only a channel with that exact ID
		// would be highlighted.
		long centerId = getIntent().getLongExtra("start_center_id", Long.MIN_VALUE);
		IService[] services = PushPluginController.instance().getServicesCopy();
		for (int i = 0; i < services.length; i++) {
			if (isPage(services[i])) {
				continue;
			}
			addRow(services[i], 0, centerId);
			// A null child array is accepted. Children follow their parent at depth 1 and are not
			// checked by isPage.
			IService[] children = services[i].getChildServices();
			for (int c = 0; children != null && c < children.length; c++) {
				addRow(children[c], 1, centerId);
			}
		}
		if (centerRow != null) {
			final View row = centerRow;
			// The scroll is posted so that it runs after layout, when getTop holds the row's real
			// offset. The cast relies on the layout putting channelRows directly inside a
			// ScrollView.
			row.post(new Runnable() {
				public void run() {
					((ScrollView) channelRows.getParent()).smoothScrollTo(0, row.getTop());
				}
			});
		}
	}

	/** whether the overview shows the channel as a page of its own (favourites, friends, wall) */
	private static boolean isPage(IService service) {
		// The tag list is built anew on each call: every ignore tag plus "locwall". A fill with n
		// services therefore makes n times (tags + 1) controller lookups. Services are matched by
		// ID, not by reference.
		String[] tags = new String[PluginOptions.CHANNEL_IGNORE_TAGS.length + 1];
		System.arraycopy(PluginOptions.CHANNEL_IGNORE_TAGS, 0, tags, 0, tags.length - 1);
		tags[tags.length - 1] = "locwall";
		for (int t = 0; t < tags.length; t++) {
			IService[] tagged = PushPluginController.instance().getServicesWithTag(tags[t]);
			for (int i = 0; i < tagged.length; i++) {
				if (tagged[i].getID() == service.getID()) {
					return true;
				}
			}
		}
		return false;
	}

	private void addRow(final IService service, int depth, long centerId) {
		int padding = GuiSettings.getDDP(8);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// With p = GuiSettings.getDDP(8), the left padding is p + depth * 3p. That gives p for
		// top-level rows and 4p for bundle members.
		row.setPadding(padding + depth * 3 * padding, padding, padding, padding);
		// The channel named by the intent is highlighted. If several rows share that ID, each gets
		// the active colour.
		row.setBackgroundColor(service.getID() == centerId ? PluginColors.settings_ActiveRow : PluginColors.settings_RowBackground);
		TextView name = new TextView(this);
		name.setText(service.getName());
		name.setTextColor(Color.BLACK);
		// Width 0 with weight 1 lets the name take all the width the button leaves.
		row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// Only channels without a bundle get an unsubscribe button; bundle members get none.
		if (service.getBundle() == null) {
			Button unsubscribe = new Button(this);
			unsubscribe.setText(ResourceTranslator.getString(this, "unsubscribe_now"));
			unsubscribe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is not removed here. The list changes only when a service callback
					// arrives and triggers a rebuild.
					PushPluginController.instance().getShopController().unsubscribeChannel(service);
				}
			});
			row.addView(unsubscribe);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 1;
		channelRows.addView(row, params);
		if (service.getID() == centerId) {
			centerRow = row;
		}
	}

	/**
	 * One shared Runnable serves all four callbacks. runOnUiThread runs it at once when already on
	 * the UI thread and posts it otherwise, so the views are only touched there.
	 */
	private final Runnable refresher = new Runnable() {
		public void run() {
			fillChannels();
		}
	};

	@Override
	public void handleNewService(IService service) {
		runOnUiThread(refresher);
	}

	@Override
	public void handleServiceChanged(IService service) {
		runOnUiThread(refresher);
	}

	@Override
	public void handleServiceDeleted(IService service) {
		runOnUiThread(refresher);
	}

	@Override
	public void handleServiceReplaced(IService oldService, IService replacement) {
		runOnUiThread(refresher);
	}

	@Override
	protected Dialog createDialog(int id) {
		// Other dialog ids fall through to ValtevoActivity.
		if (id == QUICK_TIP_DIALOG) {
			return new QuickTipDialog(this, QuickTipDialog.QUICK_TIP_FIRST_SERVICES);
		}
		return super.createDialog(id);
	}

	@Override
	protected void fillMenu(Menu menu) {
	}
}
