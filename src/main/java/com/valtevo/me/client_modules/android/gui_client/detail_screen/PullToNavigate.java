/*
 * Draws the strip that appears while a detail page is pulled past its top or bottom edge. The
 * owner feeds it a pull factor, whether navigation is possible, and the current and target names.
 * setPullFactor recomputes drawing positions and starts a short slide animation whenever the pull
 * crosses the limit. paintContent then draws the name between two arrows, a help line, and a
 * shaded edge when the limit is reached but navigation is blocked. Bitmaps, paints and help
 * strings are static and shared by every instance.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.IPullToNavigateListener;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.android.widgets.flipview.INavigationPullable;

public class PullToNavigate extends ARenderBlock implements INavigationPullable {

	protected static final int NAV_MARGIN = GuiSettings.getDDP(4);
	protected static final int COLOR_NO_NAV_FULL = Color.argb(0, 150, 0, 0);
	/**
	 * Runs from fully transparent grey to nearly opaque grey, and is used for the edge shading
	 * drawn when navigation is not possible.
	 */
	private static int[] gradientColors = new int[] {Color.argb(0, 100, 100, 100), Color.argb(240, 100, 100, 100)};
	public static final long NAV_ANIM_TIME = 150000000; // 150 ms
	protected TickerTextView eventNameTT;

	private static Bitmap navArrowDownBitmap;
	private static Bitmap navArrowUpBitmap;
	private static String navHelpTextUp;
	private static String navHelpTextDown;
	private static Paint navToNamePaint;
	private static Paint navToHelpPaint;

	protected IPullToNavigateListener.NavigationDirection position;
	private GradientDrawable limitGradient;
	private float pullFactor = 0f;
	private boolean canNavigate = true;
	private String currentName;
	protected String navToHelp;
	protected String navTargetName;
	protected int navTargetY;
	protected int navTargetYArrow;
	protected int navTargetYText;
	protected Bitmap navArrow;
	protected int navTargetYHelp;
	private int limitReachedHeight;
	private String targetName;
	private boolean wasLimitReached = false;
	private Interpolators.Interpolator navInterpolator = null;


	/**
	 * position decides which edge the strip belongs to. For DOWN the gradient is flipped to
	 * TOP_BOTTOM so the opaque end faces the strip's bottom edge.
	 */
	public PullToNavigate(Context context, IPullToNavigateListener.NavigationDirection position) {
		contentBackSelected = new ColorDrawable(Color.BLUE);
		drawBackground = false;

		GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
		this.position = position;
		if (this.position == IPullToNavigateListener.NavigationDirection.DOWN) {
			gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
		}

		limitGradient = new GradientDrawable(gradientOrientation, gradientColors);
		limitGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		limitGradient.setDither(true);
		limitGradient.setGradientCenter(-0.1f, -0.1f);

		eventNameTT = new TickerTextView("");
		eventNameTT.setMaxLines(1);
		eventNameTT.allowTicking(false);

		// Lazily fills all the static paints, bitmaps and strings on the first construction. Only
		// navToNamePaint is checked, since all of them are assigned together inside this block.
		if (navToNamePaint == null) {
			navToNamePaint = new Paint();
			navToNamePaint.setAntiAlias(true);
			navToNamePaint.setTextSize(GuiSettings.getDDP(18));
			navToNamePaint.setColor(Color.rgb(60, 60, 60));
			navToHelpPaint = new Paint();
			navToHelpPaint.setAntiAlias(true);
			navToHelpPaint.setTextSize(GuiSettings.getDDP(14));
			navToHelpPaint.setColor(Color.rgb(120, 120, 120));
			navArrowUpBitmap = ((BitmapDrawable) context.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_nav_arrow_up"))).getBitmap();
			navArrowDownBitmap = ((BitmapDrawable) context.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_nav_arrow_down"))).getBitmap();
			navHelpTextUp = ResourceTranslator.getString(context, "pull_to_navigate_prev");
			navHelpTextDown = ResourceTranslator.getString(context, "pull_to_navigate_next");
		}
	}


	@Override
	protected boolean paintContent(Canvas canvas, int left, int top, int right, boolean pressed) {
		boolean needsRePaint = false;
		// While an animation is in flight, positions are refreshed every frame and true is
		// reported so painting continues. getAnimationPos clears the interpolator once its end
		// time has passed.
		if (navInterpolator != null) {
			updateDrawingPositions();
			needsRePaint = true;
		}

		// The shaded band grows with the extra pull beyond the height recorded at the limit,
		// capped at 20 DDP. For example, a limit crossed at height 120 and a current height of 135
		// give a 15-pixel band.
		if (isPullLimitReached() && !canNavigate) {
			int height = Math.min(Math.abs(getHeight() - limitReachedHeight), GuiSettings.getDDP(20));
			if (position == IPullToNavigateListener.NavigationDirection.UP) {
				limitGradient.setBounds(this.getBounds().left, this.getBounds().top, this.getBounds().right, height);
			}
			else {
				limitGradient.setBounds(this.getBounds().left, this.getBounds().bottom - height, this.getBounds().right, this.getBounds().bottom);
			}

			limitGradient.setGradientRadius(height / 2);
			limitGradient.draw(canvas);
		}

		if (navTargetName != null && navTargetName.length() > 0) {
			// The name gets the width left after a margin and an arrow on each side. With a margin
			// of 8 and a 24-wide arrow, the overhead is 32 + 48 = 80, so a right edge of 480 leaves
			// 400.
			int eventNameOverhead = NAV_MARGIN * 4 + navArrowDownBitmap.getWidth() * 2;
			int maxWidth = right - eventNameOverhead;
			eventNameTT.setText(navTargetName);
			eventNameTT.setVisibleWidth(maxWidth);
			eventNameTT.setMaxWidth(maxWidth);

			eventNameTT.paint(canvas, navToNamePaint, NAV_MARGIN * 2 + navArrowDownBitmap.getWidth(), navTargetYText, true);
			// The same arrow bitmap is drawn at both ends. The right one is placed one margin plus
			// one arrow width from the right edge.
			canvas.drawBitmap(navArrow, NAV_MARGIN, navTargetYArrow, new Paint());
			canvas.drawBitmap(navArrow, right - NAV_MARGIN - navArrowDownBitmap.getWidth(), navTargetYArrow, new Paint());
		}
		if (navToHelp != null) {
			float timeWidth = navToHelpPaint.measureText(navToHelp);
			// The help text is centred horizontally on right / 2.
			canvas.drawText(navToHelp, right / 2 - timeWidth / 2, navTargetYHelp, navToHelpPaint);
		}

		return needsRePaint;
	}

	/**
	 * Slides navTargetY from its previous value to the freshly computed one over NAV_ANIM_TIME
	 * nanoseconds, starting now.
	 */
	private void setNavInterpolator(int oldNavTargetY) {
		long current = System.nanoTime();
		navInterpolator = new Interpolators.HyperbelInterpolator(oldNavTargetY, navTargetY, current, NAV_ANIM_TIME + current);
	}

	private int getAnimationPos() {
		long current = System.nanoTime();
		int nuNavTargetY = (int) navInterpolator.getValue(current);
		if (current >= navInterpolator.getEndX()) {
			navInterpolator = null;
		}
		return nuNavTargetY;
	}


	/**
	 * Navigation is shown only when the pull is past the limit and the owner allows it.
	 */
	private boolean willNavigate() {
		return isPullLimitReached() && canNavigate;
	}


	/**
	 * Returns the internal value determining how far the view was pulled.
	 * 
	 * @return The current pull factor; an absolute value above 1 means the pull limit was reached.
	 */
	protected float getPullFactor() {
		return pullFactor;
	}


	@Override
	public int getHeight() {
		return Math.max(0, this.getBounds().bottom - getBounds().top);
	}


	/**
	 * Both pull directions count, so factors of 1.2 and -1.2 both reach the limit, while exactly
	 * 1.0 does not.
	 */
	public boolean isPullLimitReached() {
		return Math.abs(getPullFactor()) > 1.0f;
	}


	/**
	 * Sets the pull factor determining how much the view was pulled. When the pull limit is reached or left,
	 * the navigation animation is started (if navigation is possible) and the block is invalidated.
	 * 
	 * @param pullFactor How far the user has already pulled; 1 means the full height was pulled.
	 */
	@Override
	public void setPullFactor(float pullFactor) {
		this.pullFactor = pullFactor;
		// The old position is captured before recomputing, so the animation can start from where
		// the name was drawn.
		int oldNavTargetY = navTargetY;
		updateDrawingPositions();
		// Acts only when the pull crosses the limit. For example, going from 0.8 to 1.2 flips
		// wasLimitReached to true, starts the slide if navigation is allowed, and records the
		// current height for the shaded band. Pulls that stay on one side of the limit only update
		// positions.
		if (isPullLimitReached() != wasLimitReached) {
			wasLimitReached = !wasLimitReached;

			if (canNavigate) {
				setNavInterpolator(oldNavTargetY);
			}
			if (isPullLimitReached()) {
				limitReachedHeight = getHeight();
			}
			else {
				limitReachedHeight = 0;
			}
			invalidated();
		}
	}

	/**
	 * Help text is reset on every call and set again only at rest in the navigate state, so it is
	 * hidden during animations and below the limit.
	 */
	private void updateDrawingPositions() {
		navTargetYHelp = 0;
		navToHelp = null;

		// At rest past the limit, the target name sits at the far edge: the top margin for UP and
		// the bottom minus a margin for DOWN. The help line sits at the opposite edge, placed by
		// the font's descent or ascent.
		if (willNavigate()) {
			navTargetName = targetName;
			if (navInterpolator != null) {
				navTargetY = getAnimationPos();
			}
			else {
				if (position == IPullToNavigateListener.NavigationDirection.UP) {
					navTargetY = NAV_MARGIN;
					navToHelp = navHelpTextUp;
					navTargetYHelp = getHeight() - NAV_MARGIN * 2 - (int) navToHelpPaint.getFontMetrics().descent;
				}
				else {
					navTargetY = getHeight() - NAV_MARGIN;
					navToHelp = navHelpTextDown;
					navTargetYHelp = NAV_MARGIN * 2 - (int) navToHelpPaint.getFontMetrics().ascent;
				}
			}
			// When navTargetY marks a bottom edge, the arrow is lifted by its height and the text
			// by descent plus the magnitude of ascent, so both end at navTargetY. When it marks a
			// top edge, both start there.
			if (position == IPullToNavigateListener.NavigationDirection.UP) {
				navTargetYArrow = navTargetY;
				navTargetYText = navTargetY;
				navArrow = navArrowUpBitmap;
			}
			else {
				navTargetYArrow = navTargetY - navArrowDownBitmap.getHeight();
				navTargetYText = navTargetY - navToNamePaint.getFontMetricsInt().descent + navToNamePaint.getFontMetricsInt().ascent;
				navArrow = navArrowDownBitmap;
			}
		}
		else {
			// Below the limit, or when navigation is blocked, the current name rests at the edge
			// next to the page. The arrow then points the other way from the navigate state.
			navTargetName = currentName;
			if (navInterpolator != null) {
				navTargetY = getAnimationPos();
			}
			else {
				if (position == IPullToNavigateListener.NavigationDirection.UP) {
					navTargetY = getHeight() - NAV_MARGIN;
				}
				else {
					navTargetY = NAV_MARGIN;
				}
			}
			if (position == IPullToNavigateListener.NavigationDirection.UP) {
				navTargetYArrow = navTargetY - navArrowDownBitmap.getHeight();
				navTargetYText = navTargetY - navToNamePaint.getFontMetricsInt().descent + navToNamePaint.getFontMetricsInt().ascent;
				navArrow = navArrowDownBitmap;
			}
			else {
				navTargetYArrow = navTargetY;
				navTargetYText = navTargetY;
				navArrow = navArrowUpBitmap;
			}
		}
	}

	private void widthChanged(int nuWidth) {}


	@Override
	public void setCanNavigate(boolean canNavigate) {
		this.canNavigate = canNavigate;
	}


	@Override
	public void setCurrentName(String name) {
		currentName = name;
	}


	@Override
	public void setTargetName(String name) {
		targetName = name;
	}


	@Override
	public void setBounds(Rect nuBounds) {
		super.setBounds(nuBounds);
		widthChanged(getBounds().width());
	}


	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		widthChanged(getBounds().width());
	}


	@Override
	public void cleanUp() {
		super.cleanUp();
	}
}
