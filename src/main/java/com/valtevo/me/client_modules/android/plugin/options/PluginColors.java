/*
 * Holds the UI color palette as packed ARGB ints built with android.graphics.Color, grouped by
 * screen prefix. Every field is public static and not final, so other code can recolor the UI by
 * assigning new values before they are read. A field that copies another field takes that value
 * once, during class initialization, so declaration order matters and later reassignments of the
 * source do not reach the copy.
 */
package com.valtevo.me.client_modules.android.plugin.options;

import android.graphics.Color;

public class PluginColors {
	/**
	 * Private so the class serves only as a static holder and is never instantiated.
	 */
	private PluginColors() {
	}

	/* General */
	public static int backpane = Color.rgb(192, 192, 192);
	public static int selectionColor = Color.rgb(255, 170, 153);
	/**
	 * Color.argb takes alpha first: 80 of 255 gives black at roughly 31% opacity, darker than
	 * shadowColorLight at 60 (about 24%).
	 */
	public static int shadowColorDeep = Color.argb(80, 0, 0, 0);
	public static int shadowColorLight = Color.argb(60, 0, 0, 0);
	public static int directionVisualizer = Color.rgb(50, 220, 50);
    public static int background = Color.rgb(235, 235, 235);

	public static int scrollbar_Background = Color.DKGRAY;
	public static int scrollbar_Thumb = Color.WHITE;

	public static int maindeck_ChannelName = Color.rgb(0, 0, 0);
	public static int maindeck_EventCount = Color.rgb(255, 255, 255);
	/**
	 * Copies the int value of selectionColor at class load, 0xFFFFAA99. Reassigning selectionColor
	 * later leaves this unchanged unless it is reassigned too. It must stay below selectionColor,
	 * because a simple-name forward reference does not compile.
	 */
	public static int maindeck_SelectFrame = selectionColor;
	public static int maindeck_Header = Color.argb(128, 255, 255, 255);
	public static int maindeck_HeaderSelected = Color.WHITE;
	public static int socialpage_PostNowTxt = Color.rgb(128, 128, 128);

	/**
	 * Three stops, dark, light, then mid gray. The array is shared and mutable, so changing an
	 * element affects every reader of it.
	 */
	public static int[] maindeck_PageIndicatorGradient = new int[] {
		Color.rgb(60, 60, 60),
		Color.rgb(164, 161, 164),
		Color.rgb(123, 121, 123)
	};

	public static int listscreen_Headline = Color.rgb(0, 0, 0);
	public static int listscreen_Snippet = Color.rgb(96, 96, 96);
	public static int listscreen_Distance = Color.rgb(112, 112, 112);
	public static int listscreen_Preview = Color.rgb(0, 0, 0);
	public static int listscreen_RowSeparatorTop = Color.WHITE;
    public static int listscreen_RowSeparatorBottom = Color.rgb(190, 190, 190);
    public static int listscreen_PreviewPressBar = Color.rgb(200, 50, 50);
	public static int listscreen_SelectRowBackground = Color.rgb(200, 200, 185);
	/**
	 * Hex and decimal arguments are interchangeable: 0xff, 0xaa, 0x00 is the same as rgb(255, 170,
	 * 0).
	 */
	public static int listscreen_ClickedRowBackground = Color.rgb(0xff, 0xaa, 0x00);
	/**
	 * Alpha 120 (about 47%) lets whatever is drawn behind the row show through.
	 */
	public static int listscreen_CheckedRowBackground = Color.argb(120, 0x10, 0xff, 0x00);
	public static int listscreen_DeletingRowBackground = Color.LTGRAY;
	public static int listscreen_MapButtonText = Color.WHITE;
	public static int listscreen_PersistentRowBackground = Color.argb(100, 150, 150, 150);

	public static int eventReadIndicator_read = Color.rgb(89, 89, 89);
	public static int eventReadIndicator_read_rim = Color.rgb(40, 40, 40);
	public static int eventReadIndicator_unread = Color.rgb(255, 50, 50);
	public static int eventReadIndicator_unread_rim = Color.rgb(180, 50, 50);
    public static int eventReadIndicator_pin_overlay = Color.argb(128, 255, 255, 255);

    public static int eventReadIndicator_easteregg_read = Color.rgb(194, 150, 15);
    public static int eventReadIndicator_easteregg_read_rim = Color.rgb(76, 76, 76);
    public static int eventReadIndicator_easteregg_unread = Color.rgb(242, 166, 47);
    public static int eventReadIndicator_easteregg_unread_rim = Color.rgb(180, 47, 28);

	public static int detailpage_ContentPanel = Color.rgb(239, 239, 239);
	public static int detailpage_ContentPanelRim = Color.rgb(221, 221, 221);
	public static int detailpage_Arrows = Color.DKGRAY;
	public static int detailpage_Headline = Color.rgb(33, 33, 33);
	public static int detailpage_Content = Color.rgb(0, 0, 0);
	public static int detailpage_ContentBack = Color.rgb(255, 255, 255);
	public static int detailpage_ContentBackSelected = Color.rgb(80, 80, 80);
	public static int detailpage_ContentBlockFrame = Color.GRAY;
	public static int detailpage_ContentBlockFrameSelected = Color.rgb(255, 128, 10);
	public static int detailpage_ContentBlockClickFrame = Color.argb(100, 0, 0, 0);
	public static int detailpage_Distance = Color.rgb(0, 0, 0);
	public static int detailpage_HeadlineOutdated = Color.rgb(99, 99, 99);

    public static int detailpage_ContentOutdated = Color.rgb(170, 170, 170);
    public static int detailpage_DistanceOutdated = Color.rgb(170, 170, 170);


    public static int detailpage_CommentFromLocal = Color.rgb(200, 85, 85);
	public static int detailpage_Benefit = Color.WHITE;

	public static int map_InaccuracyDisk = Color.rgb(0, 255, 0);

	public static int settings_RowBackground = Color.rgb(229, 229, 229);
	public static int settings_ColumnHighlighted = Color.rgb(208, 208, 208);
    public static int settings_ActiveRow = Color.argb(221, 176, 176, 176);
    public static int settings_LogoColor = Color.argb(153, 255, 255, 255);
    public static int settings_RowSeparator = Color.rgb(255, 255, 255);

    /**
     * Four entries, all at alpha 170 (about 67%), running green, yellow-green, orange, red.
     * Reading an index outside 0–3 throws ArrayIndexOutOfBoundsException.
     */
    public static int settings_GpsStateColors[] = {
            Color.argb(170, 46, 190, 0),
            Color.argb(170, 182, 255, 0),
            Color.argb(170, 255, 174, 0),
            Color.argb(170, 255, 21, 0),
    };

    /**
     * Written as a packed literal rather than Color.rgb: alpha 0xff with 0xeb (235) in each
     * channel, the same value as background.
     */
    public static int settings_GpsRowBackgroundColor = 0xffebebeb;

	public static int shop_Background = Color.WHITE;
	public static int shoplist_ButtonText = Color.rgb(0, 0, 0);
	public static int shop_FeaturedBackground = Color.GRAY;
	public static int shop_FeaturedHeadline = Color.WHITE;
	public static int shoplist_Title = Color.rgb(33, 33, 33);
	public static int shoplist_Provider = Color.DKGRAY;

	public static int shoplist_Price = Color.rgb(20, 20, 255);
	public static int shoplist_Free = Color.rgb(20, 110, 20);
	public static int shoplist_AlreadyPaid = Color.rgb(80, 80, 20);

	public static int shopdetails_Content = Color.BLACK;
	public static int shopdetails_CommenterNick = Color.rgb(50, 50, 0);
	public static int shopdetails_Comment = Color.rgb(80, 80, 0);
	public static int shopdetails_Date = Color.rgb(80, 80, 0);
	/**
	 * Uses the qualified name, which the compiler's forward-reference check does not catch. If
	 * moved above shoplist_Title, it would read the still-default 0, a fully transparent color.
	 * Like the other copies, it keeps only the value present at initialization.
	 */
	public static int shopdetails_SubChannelTitle = PluginColors.shoplist_Title;
	public static int shopdetails_SubChannelProvider = PluginColors.shoplist_Provider;

	public static int shopdetails_PageIndicatorActive = Color.DKGRAY;
	public static int shopdetails_PageIndicatorInactive = Color.LTGRAY;
	/**
	 * The first element copies detailpage_ContentPanelRim, rgb(221, 221, 221), when the class
	 * initializes. The trailing comma is allowed by Java and adds no fourth element.
	 */
	public static int shopdetails_PageIndicatorGradient[] = {
        detailpage_ContentPanelRim,
        Color.WHITE,
        Color.WHITE,
	};

    public static int browser_progressStart = Color.rgb(193, 39, 45);
    public static int browser_progressEnd = Color.rgb(247, 147, 30);

    public static int promo_background = Color.rgb(51, 51, 51);
    public static int promo_text = Color.rgb(204, 170, 170);

    public static int powered_by_inset = Color.rgb(221, 221, 221);

    public static int favorite_remove_clock = Color.rgb(255, 0, 0);
}
