/*
 * One channel on a channel page: the channel's logo (a coloured tile with the initial until the
 * logo has loaded), its name below and, while the channel holds events, their count in a badge.
 * Paints and sizes are shared by all buttons and set up once by init; the loaded logos are kept
 * in a static cache that clearStaticBuffers empties when the core goes to sleep.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextPaint;
import android.view.View;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.HashMap;

public class ServiceButton extends MovableButton implements IPictureChangedListener {

	/**
	 * Loaded logos keyed by icon URL and shared by every button. clearStaticBuffers, getLogo and
	 * pictureChanged all synchronize on this map before touching it.
	 */
	private static final HashMap<String, Bitmap> logos = new HashMap<String, Bitmap>();
	/** counts the cache clearings, so each button asks for its logo again after one */
	private static int logoGeneration = 0;

	private static TextPaint namePaint;
	private static Paint badgePaint;
	private static Paint badgeTextPaint;
	private static Paint tilePaint;
	private static Paint initialPaint;
	private static Paint framePaint;
	private static Paint shadowPaint;
	private static float density;

	private IService service;
	private final View host;
	private String logoUrl;
	/**
	 * Starts at -1 so the first getLogo call always requests the logo, because logoGeneration
	 * starts at 0 and only grows.
	 */
	private int requestedGeneration = -1;

	/**
	 * Sets up the sizes and paints all buttons share.
	 */
	public static void init(Context c) {
		// init must run before the first paint, because the shared paints stay null until then.
		// Sizes scale with density, so density 2 gives 24px name text.
		density = c.getResources().getDisplayMetrics().density;
		namePaint = new TextPaint();
		namePaint.setAntiAlias(true);
		namePaint.setColor(PluginColors.maindeck_ChannelName);
		namePaint.setTextSize(12 * density);
		namePaint.setTextAlign(Paint.Align.CENTER);
		badgePaint = new Paint();
		badgePaint.setAntiAlias(true);
		badgePaint.setColor(PluginColors.eventReadIndicator_unread);
		badgeTextPaint = new Paint();
		badgeTextPaint.setAntiAlias(true);
		badgeTextPaint.setColor(PluginColors.maindeck_EventCount);
		badgeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		badgeTextPaint.setTextSize(11 * density);
		badgeTextPaint.setTextAlign(Paint.Align.CENTER);
		tilePaint = new Paint();
		tilePaint.setAntiAlias(true);
		// Copying badgeTextPaint gives the initial the same bold face, colour and centring. Only
		// its size, half the logo height, is changed.
		initialPaint = new Paint(badgeTextPaint);
		initialPaint.setTextSize(PluginLayout.SERVICE_LOGO_HEIGHT / 2f);
		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3 * density);
		framePaint.setColor(PluginColors.maindeck_SelectFrame);
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.argb(PluginLayout.MAINDECK_SHADOW_OPACITY_BUTTON, 0, 0, 0));
	}

	/**
	 * Drops the cached logos; the buttons load them again when painted.
	 */
	public static void clearStaticBuffers() {
		synchronized (logos) {
			logos.clear();
			// Raising the generation makes each button's check in getLogo fail, so each asks for
			// its logo again even if its URL is unchanged.
			logoGeneration++;
		}
	}

	public ServiceButton(IService service, View host) {
		this.service = service;
		this.host = host;
	}

	public IService getService() {
		return service;
	}

	void setService(IService nuService) {
		service = nuService;
	}

	@Override
	protected boolean isMovable() {
		return true;
	}

	@Override
	protected void paint(Canvas c, int x, int y) {
		int w = PluginLayout.MAINDECK_BUTTON_WIDTH;
		int logoW = PluginLayout.SERVICE_LOGO_WIDTH;
		int logoH = PluginLayout.SERVICE_LOGO_HEIGHT;
		// The logo is centred across the button width; with a button 80 wide and a logo 48 wide,
		// left is x + 16, and its top sits 6dp below y.
		int left = x + (w - logoW) / 2;
		int top = y + (int) (6 * density);
		// A pressed button shifts its logo and draws no shadow, so it looks pushed in.
		if (pressed) {
			left += PluginLayout.MAINDECK_PRESSED_OFFSET_X;
			top += PluginLayout.MAINDECK_PRESSED_OFFSET_Y;
		} else if (PluginLayout.MAINDECK_DRAW_SHADOWS) {
			c.drawRect(left + PluginLayout.MAINDECK_SHADOW_OFFSET_X, top + PluginLayout.MAINDECK_SHADOW_OFFSET_Y,
					left + logoW + PluginLayout.MAINDECK_SHADOW_OFFSET_X, top + logoH + PluginLayout.MAINDECK_SHADOW_OFFSET_Y, shadowPaint);
		}
		RectF logoRect = new RectF(left, top, left + logoW, top + logoH);
		Bitmap logo = getLogo();
		if (logo != null) {
			c.drawBitmap(logo, null, logoRect, null);
		} else {
			String name = String.valueOf(service.getName());
			// The tile hue comes from the low 8 bits of the name's hash, spread over 0 to 360
			// degrees: a low byte of 128 gives hue 180. The same name therefore always gets the
			// same colour.
			tilePaint.setColor(Color.HSVToColor(new float[] {(name.hashCode() & 0xff) * 360f / 256f, 0.5f, 0.8f}));
			c.drawRoundRect(logoRect, 6 * density, 6 * density, tilePaint);
			String initial = name.length() > 0 ? name.substring(0, 1).toUpperCase() : "";
			// Subtracting half of ascent plus descent (ascent is negative) from the centre puts
			// the glyphs' middle on the tile's centre.
			c.drawText(initial, logoRect.centerX(), logoRect.centerY() - (initialPaint.ascent() + initialPaint.descent()) / 2, initialPaint);
		}
		if (selected) {
			c.drawRoundRect(logoRect, 6 * density, 6 * density, framePaint);
		}
		// The badge is a 10dp circle centred on the logo's top-right corner. It is drawn only for
		// a count above zero.
		int count = service.getOverallEventCount();
		if (count > 0) {
			float r = 10 * density;
			c.drawCircle(logoRect.right, logoRect.top, r, badgePaint);
			c.drawText(String.valueOf(count), logoRect.right, logoRect.top - (badgeTextPaint.ascent() + badgeTextPaint.descent()) / 2, badgeTextPaint);
		}
		// The name is cut with an ellipsis to the button width less 4dp. Its baseline sits 4dp
		// plus the font ascent below the logo.
		CharSequence name = TextUtils.ellipsize(String.valueOf(service.getName()), namePaint, w - 4 * density, TextUtils.TruncateAt.END);
		c.drawText(name.toString(), x + w / 2f, logoRect.bottom + 4 * density - namePaint.ascent(), namePaint);
	}

	/**
	 * Returns a cached bitmap, or null so that paint draws the tile instead. A request goes out at
	 * most once per URL and cache generation, and a null URL never requests.
	 */
	private Bitmap getLogo() {
		String url = service.getIconUrl();
		if (url == null) {
			return null;
		}
		synchronized (logos) {
			Bitmap cached = logos.get(url);
			if (cached != null) {
				return cached;
			}
		}
		if (!url.equals(logoUrl) || requestedGeneration != logoGeneration) {
			logoUrl = url;
			requestedGeneration = logoGeneration;
			ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(url, this);
			// A picture that has already loaded is stored at once through pictureChanged instead
			// of waiting for a callback.
			if (picture.hasFinishedLoading()) {
				pictureChanged(picture);
			}
		}
		return null;
	}

	@Override
	public void pictureChanged(ILoadedPicture picture) {
		// Unfinished pictures are ignored so the listener stays attached. A finished Bitmap is
		// cached and the host is invalidated, so the next paint finds it.
		if (picture.hasFinishedLoading()) {
			picture.removePictureChangedListener(this);
			if (picture.picture() instanceof Bitmap) {
				synchronized (logos) {
					logos.put(picture.getUrl(), (Bitmap) picture.picture());
				}
				host.postInvalidate();
			}
		}
	}

	@Override
	protected void cleanUp() {
		// A null logoUrl means no logo was ever requested, so there is no listener to detach.
		if (logoUrl != null) {
			PushPluginController.instance().getPictureController().getPicture(logoUrl).removePictureChangedListener(this);
		}
	}
}
