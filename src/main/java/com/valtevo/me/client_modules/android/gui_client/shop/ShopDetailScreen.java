/*
 * A store channel's detail, started with the "chanID" extra (long). onResume fetches the channel
 * from the shop controller, listens to it and asks for its detail; onPause stops listening. The
 * subscribe button subscribes the channel (it then takes ShopMain.nextAddPosition on the overview)
 * or unsubscribes it, and stays disabled until the server has answered.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;

public class ShopDetailScreen extends ValtevoActivity implements IShopJobListener, IPictureChangedListener {

	public static final String EXTRA_KEY_CHANNEL_ID = "chanID";

	/**
	 * shopController and channel are set in onResume. fill and subscribePressed read them, so
	 * neither may run before the first resume.
	 */
	private IShopController shopController;

	private IShopChannel channel;

	/** the running (un)subscription, null when none */
	private IShopJob subscription;

	/**
	 * The icon is requested by fill only while this is null, so at most once per screen instance.
	 */
	private ILoadedPicture icon;

	private TextView description;

	/**
	 * A single Runnable is reused for every repaint posted from the listener callbacks.
	 */
	private final Runnable filler = new Runnable() {
		@Override
		public void run() {
			fill();
		}
	};

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_shop_detail"));
		description = new TextView(this);
		description.setTextColor(PluginColors.shopdetails_Content);
		// The dimension is applied as raw pixels, not scaled again as sp.
		description.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceTranslator.getDimension(this, "shopdetail_description_textsize"));
		((FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"))).addView(description);
		findViewById(ResourceTranslator.getWidgetId("shop_un_subscribe_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribePressed();
			}
		});
	}

	@Override
	protected void postOnCreate(Bundle savedInstanceState) {
		super.postOnCreate(savedInstanceState);
		// This runs after the header exists; the set-position button has no use on this screen.
		header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		shopController = PushPluginController.instance().getShopController();
		// The channel is looked up again on each resume, so the screen always shows the
		// controller's current object.
		channel = shopController.getChannel(getIntent().getLongExtra(EXTRA_KEY_CHANNEL_ID, -1));
		channel.addJobListener(this);
		// Passing the current state as both old and new syncs the header's loading indicator and
		// fills the views. No error toast can come from this, because the channel is not the
		// subscription job.
		handleLoadingStatusChanged(channel, channel.getLoadingState(), channel.getLoadingState());
		// The update is requested after the listener is added, so its answer is heard.
		shopController.requestUpdate(channel);
		fill();
	}

	@Override
	protected void onPause() {
		// All three registrations are undone: the channel, the running (un)subscription and the
		// icon.
		channel.removeJobListener(this);
		if (subscription != null) subscription.removeJobListener(this);
		if (icon != null) icon.removePictureChangedListener(this);
		super.onPause();
	}

	protected void subscribePressed() {
		// This toggles the state: it subscribes when not subscribed and unsubscribes otherwise.
		// The new job replaces the one held before.
		subscription = shopController.subscribeChannel(channel, !channel.isSubscribed(), ShopMain.nextAddPosition);
		subscription.addJobListener(this);
		// The screen fills at once, so the button takes the new job's loading state right away.
		fill();
	}

	private void fill() {
		((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_title"))).setText(channel.getName());
		((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_provider"))).setText(channel.getProvider());
		((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_rating_count"))).setText("(" + channel.getRatingCount() + ")");
		// Stars round to halves. For a rating of 3.6, stars 0 to 2 are full (3.6 ≥ 2.75), star 3
		// is half (3.6 ≥ 3.25 but < 3.75) and star 4 is empty.
		float rating = channel.getRating();
		for (int i = 0; i < 5; i++) {
			((ImageView) findViewById(ResourceTranslator.getWidgetId("star" + i))).setImageResource(ResourceTranslator.getDrawableId(
					rating >= i + 0.75f ? "aq_ratingstar_full" : rating >= i + 0.25f ? "aq_ratingstar_half" : "aq_ratingstar_empty"));
		}
		String price = channel.getPrice();
		// A null price counts as free, the same as the literal "free".
		boolean free = price == null || "free".equals(price);
		TextView priceField = (TextView) findViewById(ResourceTranslator.getWidgetId("shop_price_field"));
		// Subscribed takes precedence, so a bought paid channel shows "already purchased" and not
		// its price.
		priceField.setText(channel.isSubscribed() ? getString("already_purchased") : free ? getString("free") : price);
		priceField.setTextColor(channel.isSubscribed() ? PluginColors.shoplist_AlreadyPaid : free ? PluginColors.shoplist_Free : PluginColors.shoplist_Price);
		Button button = (Button) findViewById(ResourceTranslator.getWidgetId("shop_un_subscribe_button"));
		button.setText(getString(channel.isSubscribed() ? "unsubscribe_now" : "subscribe_now"));
		// States 1 and 2 mean loading (see handleLoadingStatusChanged), so the button is enabled
		// only at state 3 or above. That includes 4, so a failed subscription re-enables it.
		button.setEnabled(channel.getLoadingState() >= 3 && (subscription == null || subscription.getLoadingState() >= 3));
		description.setText(channel.getDescription());

		IPictureController pictures = PushPluginController.instance().getPictureController();
		// If the icon URL is still unknown here, a later fill, after the detail arrives, tries
		// again.
		if (icon == null && channel.getIconUrl() != null && pictures != null)
			icon = pictures.getPicture(channel.getIconUrl(), this);
		// The bitmap is set only when loading has finished with a picture. pictureChanged reruns
		// fill for the later case.
		if (icon != null && icon.hasFinishedLoading() && icon.picture() != null)
			((ImageView) findViewById(ResourceTranslator.getWidgetId("shop_detail_icon"))).setImageBitmap((Bitmap) icon.picture());
	}

	@Override
	public void handleContentChanged(IShopJob changedJob) {
		runOnUiThread(filler);
	}

	@Override
	public void handleLoadingStatusChanged(IShopJob changedJob, final byte oldStatus, final byte nuStatus) {
		// This is worked out on the calling thread against the subscription held at that moment,
		// before the UI work is posted.
		final boolean failedSubscription = changedJob == subscription && nuStatus == 4;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any state other than 1 or 2 ends the loading indicator.
				if (nuStatus == 1 || nuStatus == 2)
					header.showLoading();
				else
					header.showLoadingDone();
				// The toast shows only on the change into state 4, not when state 4 is reported
				// again.
				if (failedSubscription && oldStatus != 4)
					Toast.makeText(ShopDetailScreen.this, getString("error"), Toast.LENGTH_LONG).show();
				fill();
			}
		});
	}

	@Override
	public void pictureChanged(ILoadedPicture picture) {
		runOnUiThread(filler);
	}

	@Override
	protected void fillMenu(Menu toEnrich) {
	}
}
