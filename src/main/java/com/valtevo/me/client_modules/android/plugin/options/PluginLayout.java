/*
 * Holds layout tuning values as mutable public statics: sizes, offsets and text sizes as plain
 * numbers, switches for main-deck drawing and the settings GPS row, and two factories that supply
 * page backgrounds and headers. Since nothing is final, other code can change any of them before
 * they are read.
 */
package com.valtevo.me.client_modules.android.plugin.options;

import android.content.Context;

import com.valtevo.me.client_modules.android.plugin.IPageHeaderFactory;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDrawableFactory;
import com.valtevo.me.client_modules.android.widgets.ShadowedBackground;
import com.valtevo.me.client_modules.android.widgets.TextHeaderFactory;

public class PluginLayout {
	private PluginLayout() {
	}

	/**
	 * No unit or density scaling is applied in this class; the numbers are stored exactly as
	 * given.
	 */
	public static int FADE_EDGE_WIDTH = 18;
	public static int SHADOW_WIDTH_DEEP = 18;
	public static int SHADOW_WIDTH_LIGHT = 18;
	public static int SCROLLBAR_WIDTH = 6;
	public static int SERVICE_LOGO_WIDTH = 82;
	public static int SERVICE_LOGO_HEIGHT = 67;

	public static int MAINDECK_BUTTON_WIDTH = 82;
	public static int MAINDECK_BUTTON_HEIGHT = 67;
	/**
	 * The pressed offsets (4, 2) are half and a third of the shadow offsets (8, 6). Keep that
	 * relation in mind when tuning either pair.
	 */
	public static int MAINDECK_SHADOW_OFFSET_X = 8;
	public static int MAINDECK_SHADOW_OFFSET_Y = 6;
	public static int MAINDECK_PRESSED_OFFSET_X = 4;
	public static int MAINDECK_PRESSED_OFFSET_Y = 2;

	public static int LISTSCREEN_PRESS_PROGRESS_HEIGHT = 20;
	public static int LISTSCREEN_ROW_HEIGHT = 66;
	public static int LISTSCREEN_MORE_ROW_HEIGHT = 55;
	/**
	 * The only float among the list sizes, so a fractional text size can be assigned without a
	 * cast.
	 */
	public static float LISTSCREEN_PREVIEW_TEXT_SIZE = 14;
	public static int LIST_DIRECTION_VISUALIZER = 35;

	public static int DETAILSCREEN_GRADIENT_WIDTH = 38;
	public static int DETAILSCREEN_CONTENT_TEXT_SIZE = 17;
	public static int DETAILSCREEN_COMMENTER_TEXT_SIZE = 14;
	public static int DETAILSCREEN_COMMENT_TIME_TEXT_SIZE = 16;
	public static int DETAILSCREEN_COMMENT_VPADDING = 10;

	public static int MAP_LEGEND_HEIGHT = 50;

    // NOTE: Please ensure when modifying these, that the resource drawable also supports that.
	public static String SETTINGS_GPSROW_BACK_DRAWABLE_NAME = "aq_powered_by_back";

	public static boolean SETTINGS_GPSROW_USE_DRAWABLE_BACK = false;

	/**
	 * Floats, unlike the other heights, so separator thickness can be fractional.
	 */
	public static float LIST_SEPARATOR_HEIGHT_TOP = 2.0f;
    public static float LIST_SEPARATOR_HEIGHT_BOTTOM = 2.0f;

	public static int DEFAULTHEADER_POSITION_BUTTON_WIDTH = 20;

    public static boolean MAINDECK_DRAW_SHADOWS = false;

    public static boolean MAINDECK_DRAW_UNREAD_OVERLAY = false;

	/**
	 * Ignores the Context and returns a new ShadowedBackground on every call, so callers never
	 * share one drawable instance. Assign a different factory to change the background.
	 */
	public static IDrawableFactory backgroundFactory = new IDrawableFactory() {
		@Override
		public IDrawable createDrawable(Context c) {
			return new ShadowedBackground();
		}
	};

	/**
	 * One TextHeaderFactory instance, shared by every reader of the field.
	 */
	public static IPageHeaderFactory pageHeaderFactory = new TextHeaderFactory();

	/**
	 * If true, let Android draw all dialogs with the same style, if false,
	 * use custom Dialogs for more control.
	 */
	public static boolean GENERIC_DIALOGS = false;

    public static int MAINDECK_SHADOW_OPACITY_BUTTON = 200;
    public static int MAINDECK_SHADOW_OPACITY_TEXT = 40;
    public static int PARTNER_ICON_MAX_WIDTH = 25;
    public static int PARTNER_ICON_MAX_HEIGHT = 25;

}
