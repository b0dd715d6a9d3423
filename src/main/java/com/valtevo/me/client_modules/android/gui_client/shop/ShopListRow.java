/*
 * A row of the shop lists. A category (IShopList) shows its name; a channel (IShopChannel) shows
 * its icon, title, provider, price (or "already purchased" once subscribed) and rating stars. The
 * icon comes from the picture controller and repaints the row once loaded. With the rotation
 * indent effect (featured rows) the icon is drawn slightly turned.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

/**
 * The row registers as a picture listener in its constructor, for channel rows with an icon URL,
 * and unregisters in doCleanUp.
 */
public class ShopListRow extends ADynamicListRow implements IPictureChangedListener {

	/**
	 * This is in degrees; a negative angle turns the icon counter-clockwise on an Android Canvas.
	 */
	private static final float ICON_ROTATION = -6f;

	private final IShopJob job;

	private final int height;
	private final int focusHeight;
	private final int padLeft;
	private final int titlePadTop;
	private final int providerPadTop;
	private final int pricePadTop;

	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint providerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pricePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final String freeText;
	private final String purchasedText;
	private Drawable starFull, starHalf, starEmpty;

	private ILoadedPicture icon;

	private boolean rotationIndentEffect = false;

	public ShopListRow(Context context, DynamicListView list, IShopJob job) {
		this.job = job;
		setContainerList(list);
		// A job that is not an IShopChannel is treated as a category and cast to IShopList in
		// doPaint.
		boolean channel = job instanceof IShopChannel;
		height = (int) ResourceTranslator.getDimension(context, channel ? "shoplist_row_height_channel" : "shoplist_row_height_category");
		focusHeight = (int) ResourceTranslator.getDimension(context, channel ? "shoplist_row_height_channel_focus" : "shoplist_row_height_category_focus");
		padLeft = (int) ResourceTranslator.getDimension(context, "shoplist_titlepadding_left");
		titlePadTop = (int) ResourceTranslator.getDimension(context, "shoplist_titlepadding_top");
		providerPadTop = (int) ResourceTranslator.getDimension(context, "shoplist_providerpadding_top");
		pricePadTop = (int) ResourceTranslator.getDimension(context, "shoplist_pricepadding_top");
		titlePaint.setColor(PluginColors.shoplist_Title);
		titlePaint.setTextSize(ResourceTranslator.getDimension(context, "shoplist_title_font_height"));
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
		providerPaint.setColor(PluginColors.shoplist_Provider);
		providerPaint.setTextSize(ResourceTranslator.getDimension(context, "shoplist_provider_font_height"));
		pricePaint.setTextSize(ResourceTranslator.getDimension(context, "shoplist_price_font_height"));
		// Right alignment makes the x given to drawText the right edge of the price text.
		pricePaint.setTextAlign(Paint.Align.RIGHT);
		freeText = ResourceTranslator.getString(context, "free");
		purchasedText = ResourceTranslator.getString(context, "already_purchased");
		// Stars and the icon exist only for channels. Category rows leave them null, and doPaint
		// returns before using them.
		if (channel) {
			starFull = ResourceTranslator.getDrawable(context, "aq_ratingstar_full");
			starHalf = ResourceTranslator.getDrawable(context, "aq_ratingstar_half");
			starEmpty = ResourceTranslator.getDrawable(context, "aq_ratingstar_empty");
			String url = ((IShopChannel) job).getIconUrl();
			IPictureController pictures = PushPluginController.instance().getPictureController();
			if (url != null && pictures != null) icon = pictures.getPicture(url, this);
		}
	}

	public IShopJob getJob() {
		return job;
	}

	/**
	 * This takes effect at the next paint; it does not trigger one.
	 */
	public void setRotationIndentEffect(boolean on) {
		rotationIndentEffect = on;
	}

	@Override
	protected int getContentHeight() {
		// The focused flag comes from ADynamicListRow, so focus changes the row height and with it
		// the icon size.
		return focused ? focusHeight : height;
	}

	@Override
	protected void doLayout(int rowContentWidth) {
	}

	@Override
	protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
		int rowHeight = getContentHeight();
		drawSeparator(c, x, topY, width);
		if (!(job instanceof IShopChannel)) {
			String name = ((IShopList) job).getName();
			// A category name is centred vertically the same way as the wall's post prompt, and a
			// null name is drawn as empty.
			c.drawText(name == null ? "" : name, x + padLeft, topY + (rowHeight - titlePaint.ascent() - titlePaint.descent()) / 2, titlePaint);
			return false;
		}
		IShopChannel channel = (IShopChannel) job;
		// The icon is a square inset by titlePadTop at the top and bottom. For a row height of 80
		// and a padding of 10 it is 60 px, drawn from topY + 10 to topY + 70.
		int iconSize = rowHeight - 2 * titlePadTop;
		int textLeft = x + padLeft;
		if (icon != null && icon.hasFinishedLoading() && icon.picture() != null) {
			int iconTop = topY + titlePadTop;
			// save and restore keep the rotation to the icon alone. The turn pivots on the icon's
			// centre.
			c.save();
			if (rotationIndentEffect) c.rotate(ICON_ROTATION, textLeft + iconSize / 2f, iconTop + iconSize / 2f);
			c.drawBitmap((Bitmap) icon.picture(), null, new Rect(textLeft, iconTop, textLeft + iconSize, iconTop + iconSize), null);
			c.restore();
			// The text moves right only once the icon is drawn, so before it loads the title
			// starts at padLeft.
			textLeft += iconSize + padLeft;
		}
		// Ascent is negative, so subtracting it puts the top of the glyphs titlePadTop below the
		// row top.
		float titleBase = topY + titlePadTop - titlePaint.ascent();
		c.drawText(channel.getName(), textLeft, titleBase, titlePaint);
		// The provider line starts below the title's descent plus providerPadTop, measured to the
		// top of its own glyphs.
		c.drawText(channel.getProvider(), textLeft, titleBase + titlePaint.descent() + providerPadTop - providerPaint.ascent(), providerPaint);

		String price = channel.getPrice();
		boolean free = price == null || "free".equals(price);
		pricePaint.setColor(channel.isSubscribed() ? PluginColors.shoplist_AlreadyPaid : free ? PluginColors.shoplist_Free : PluginColors.shoplist_Price);
		// The price and the stars both align to this right edge, inset by padLeft.
		int right = x + width - padLeft;
		float priceBase = topY + pricePadTop - pricePaint.ascent();
		c.drawText(channel.isSubscribed() ? purchasedText : free ? freeText : price, right, priceBase, pricePaint);

		// Each star is a square as tall as the price text's ascent, drawn in a row below the
		// price.
		int star = (int) (-pricePaint.ascent());
		int starTop = (int) (priceBase + pricePaint.descent() + pricePadTop);
		float rating = channel.getRating();
		for (int i = 0; i < 5; i++) {
			Drawable d = rating >= i + 0.75f ? starFull : rating >= i + 0.25f ? starHalf : starEmpty;
			// The stars end flush at the right edge. With star 12 and right 300 their left edges
			// are 240, 252, 264, 276 and 288.
			int left = right - (5 - i) * star;
			d.setBounds(left, starTop, left + star, starTop + star);
			d.draw(c);
		}
		return false;
	}

	@Override
	public void pictureChanged(ILoadedPicture picture) {
		// postInvalidate may be called from any thread, which matters because picture callbacks
		// are not guaranteed to run on the UI thread.
		postInvalidate();
	}

	@Override
	protected void doCleanUp() {
		// The picture listener registered in the constructor is removed here; category rows have
		// no icon and skip it.
		if (icon != null) icon.removePictureChangedListener(this);
	}
}
