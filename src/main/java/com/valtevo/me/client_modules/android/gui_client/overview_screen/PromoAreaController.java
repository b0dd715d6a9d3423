/*
 * Runs the promotion strip of the overview while the screen is in front. With
 * PluginOptions.ENABLE_PROMO_AREA off the strip stays hidden; with it on, the strip shows that
 * there is no promotion to show.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;

public class PromoAreaController {

	private final Activity owner;
	private final FrameLayout promoArea;
	private TextView text;

	public PromoAreaController(Activity a, FrameLayout promoArea) {
		this.owner = a;
		this.promoArea = promoArea;
		promoArea.setVisibility(View.GONE);
	}

	public void start() {
		if (!PluginOptions.ENABLE_PROMO_AREA) {
			return;
		}
		if (text == null) {
			text = new TextView(owner);
			text.setGravity(Gravity.CENTER);
			text.setTextColor(PluginColors.promo_text);
			text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ResourceTranslator.getDimension(owner, "promo_area_text_size"));
			text.setText(ResourceTranslator.getString(owner, "no_more_promo_info"));
			promoArea.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					(int) ResourceTranslator.getDimension(owner, "promo_area_height")));
		}
		promoArea.setBackgroundColor(PluginColors.promo_background);
		promoArea.setVisibility(View.VISIBLE);
	}

	public void stop() {
		promoArea.setVisibility(View.GONE);
	}
}
