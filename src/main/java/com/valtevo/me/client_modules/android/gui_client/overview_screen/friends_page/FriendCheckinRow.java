/*
 * A list row for one check-in: the user's avatar and name, the place (the event's headline for a
 * friend's check-in, the place name for the local user's own) or the check-in message, and how
 * long ago it was. The data is the local user's ICheckinAttendInfo or a friend's
 * IFriendCheckinResult; a datum that is also an IEventComment gives the message and time. The
 * avatar comes from the picture controller and is painted once it has loaded.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.AAnimatedRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

public class FriendCheckinRow extends AAnimatedRow implements IRowFactory.IHandledRow, IPictureChangedListener {

	/**
	 * Both sizes are device pixels, worked out once through getDDP.
	 */
	private static final int PADDING = GuiSettings.getDDP(6);
	private static final int AVATAR_SIZE = GuiSettings.getDDP(40);

	protected final Context context;
	private Object data;
	protected boolean showMessage = false;

	/** filled by fill() from the data */
	protected String line = "";
	protected int lineColor = PluginColors.listscreen_Snippet;
	protected String time = "";

	private String name = "";
	private String pictureUrl;
	private Bitmap avatar;
	private final Paint namePaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint timePaint = new Paint();
	private final TickerTextView lineBox = new TickerTextView("");
	private final Rect avatarRect = new Rect();
	/**
	 * Before the first doLayout the row is the avatar plus padding above and below. If getDDP
	 * gives 80 and 12, that is 104.
	 */
	private int height = AVATAR_SIZE + 2 * PADDING;

	public FriendCheckinRow(Context c, DynamicListView list) {
		context = c;
		containerList = list;
		namePaint.setAntiAlias(true);
		namePaint.setTypeface(Typeface.DEFAULT_BOLD);
		namePaint.setColor(PluginColors.listscreen_Headline);
		namePaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
		linePaint.setAntiAlias(true);
		linePaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
		timePaint.set(linePaint);
		timePaint.setColor(PluginColors.listscreen_Distance);
		timePaint.setTextAlign(Paint.Align.RIGHT);
		// lineBox paints with linePaint and wraps the place or message to at most two lines,
		// without ticking.
		lineBox.setPaint(linePaint);
		lineBox.setMaxLines(2);
		lineBox.allowTicking(false);
	}

	public void setData(Object nuData) {
		// line, time and colour are reset before fill, so a datum neither branch matches shows
		// empty text rather than the previous row's text. The layout is marked dirty because the
		// line count can change the height.
		data = nuData;
		line = "";
		time = "";
		lineColor = PluginColors.listscreen_Snippet;
		fill(PushPluginController.instance().getSocialController());
		lineBox.setText(line);
		setLayoutDirty();
		postInvalidate();
	}

	/**
	 * Sets the contact, line and time for the current data.
	 */
	protected void fill(ISocialController sc) {
		Object d = data;
		// The local user's own check-in shows the local contact, and a null place name becomes an
		// empty line.
		if (d instanceof ICheckinAttendInfo) {
			setContact(sc.getLocalFbContact());
			String place = ((ICheckinAttendInfo) d).getUserCheckinPlaceName();
			line = place == null ? "" : place;
		} else if (d instanceof IFriendCheckinResult) {
			IFriendCheckinResult checkin = (IFriendCheckinResult) d;
			setContact(sc.getContactByID(checkin.getUserId()));
			line = String.valueOf(checkin.getHeadline());
			time = Utilities.getDateToTimeAgo(context, checkin.getReceptionDate(), checkin.getTimeZone());
		}
		// This is checked after the branches above, so for a datum that is also a comment its
		// message and timestamp replace the line and time. The message is used only when
		// showMessage is set and the message is not empty.
		if (d instanceof IEventComment) {
			IEventComment comment = (IEventComment) d;
			if (showMessage && comment.getMessage().length() > 0) {
				line = comment.getMessage();
			}
			time = Utilities.getDateToTimeAgo(context, comment.getTimeStamp(), null);
		}
	}

	protected void setContact(IContact contact) {
		// A null contact or name gives an empty name. A null or unchanged URL keeps the current
		// avatar and listener. Only a new URL drops the old listener, clears the avatar and asks
		// for the new picture.
		name = (contact == null || contact.getName() == null) ? "" : contact.getName();
		String url = contact == null ? null : contact.getPictureUrl();
		if (url != null && !url.equals(pictureUrl)) {
			dropPictureListener();
			pictureUrl = url;
			avatar = null;
			ILoadedPicture picture = PushPluginController.instance().getPictureController().getPicture(url, this);
			if (picture.hasFinishedLoading()) {
				pictureChanged(picture);
			}
		}
	}

	public void showMessageInsteadOfPlace(boolean show) {
		showMessage = show;
		// setData runs again to rebuild the line under the new flag. Without data there is nothing
		// to rebuild yet.
		if (data != null) {
			setData(data);
		}
	}

	@Override
	public Object getData() {
		return data;
	}

	@Override
	public boolean contains(Object o) {
		// A row without data contains nothing.
		return data != null && data.equals(o);
	}

	@Override
	public void pictureChanged(ILoadedPicture picture) {
		// Callbacks for a URL that is no longer this row's, or for a picture still loading, are
		// ignored.
		if (picture.getUrl().equals(pictureUrl) && picture.hasFinishedLoading()) {
			avatar = (Bitmap) picture.picture();
			picture.removePictureChangedListener(this);
			postInvalidate();
		}
	}

	private void dropPictureListener() {
		if (pictureUrl != null) {
			PushPluginController.instance().getPictureController().getPicture(pictureUrl).removePictureChangedListener(this);
		}
	}

	@Override
	protected int getContentHeight() {
		return height;
	}

	@Override
	protected void doLayout(int rowContentWidth) {
		// Three paddings are taken off: left of the avatar, between avatar and text, and at the
		// right edge. A width of 480 with avatar 80 and padding 12 leaves 364.
		int textWidth = rowContentWidth - AVATAR_SIZE - 3 * PADDING;
		lineBox.setMaxWidth(textWidth);
		lineBox.setVisibleWidth(textWidth);
		int textHeight = (int) (namePaint.getFontSpacing() + lineBox.computeRealLineCount() * linePaint.getFontSpacing());
		// The height is the name line plus the wrapped lines, but never less than the avatar, plus
		// the padding.
		height = Math.max(AVATAR_SIZE, textHeight) + 2 * PADDING;
	}

	@Override
	protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
		avatarRect.set(x + PADDING, topY + PADDING, x + PADDING + AVATAR_SIZE, topY + PADDING + AVATAR_SIZE);
		Bitmap pic = avatar;
		if (pic != null) {
			c.drawBitmap(pic, null, avatarRect, null);
		} else {
			// The grey placeholder borrows timePaint, then restores its colour so the time text
			// keeps its own colour.
			timePaint.setColor(Color.LTGRAY);
			c.drawRect(avatarRect, timePaint);
			timePaint.setColor(PluginColors.listscreen_Distance);
		}
		int textLeft = avatarRect.right + PADDING;
		// Subtracting the ascent puts the tops of the name and time just below the top padding.
		float baseline = topY + PADDING - namePaint.ascent();
		c.drawText(time, x + width - PADDING, baseline, timePaint);
		c.drawText(name, textLeft, baseline, namePaint);
		linePaint.setColor(lineColor);
		// The wrapped lines start one name line below the top padding.
		lineBox.paint(c, linePaint, textLeft, topY + PADDING + namePaint.getFontSpacing(), false);
		drawSeparator(c, x, topY, width);
		return false;
	}

	@Override
	protected void doCleanUp() {
		// Detaching and clearing pictureUrl means a later setData with the same URL asks for the
		// picture again.
		dropPictureListener();
		pictureUrl = null;
		avatar = null;
	}
}
