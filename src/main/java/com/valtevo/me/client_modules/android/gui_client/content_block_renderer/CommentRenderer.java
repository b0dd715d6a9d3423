/*
 * Paints one comment of an event: the author's name in bold and how long ago it was written on the
 * first line, the message wrapped below.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.TickerTextView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

/**
 * Its height is one name line plus the message's wrapped lines, and the message's wrap width is
 * set only in setBounds. Bounds should therefore be set before getHeight or paint.
 */
public class CommentRenderer extends ARenderBlock {

	private final String name;
	private final String timeAgo;
	private final TickerTextView message;
	private final Paint namePaint = new Paint();
	private final Paint timePaint = new Paint();
	private final Paint messagePaint = new Paint();

	public CommentRenderer(IEventComment comment, IPushEvent event) {
		IContact author = PushPluginController.instance().getSocialController().getContact(comment);
		// A missing author or author name gives an empty name, so drawText and measureText never
		// get null.
		name = (author == null || author.getName() == null) ? "" : author.getName();
		timeAgo = " (" + Utilities.getDateToTimeAgo(ValtevoApplication.getAppContext(), comment.getTimeStamp(),
				event.getTimeZone()) + ")";

		namePaint.setAntiAlias(true);
		namePaint.setTypeface(Typeface.DEFAULT_BOLD);
		namePaint.setColor(PluginColors.detailpage_Content);
		namePaint.setTextSize(PluginLayout.DETAILSCREEN_COMMENTER_TEXT_SIZE);
		// set copies colour, size and anti-aliasing from the name paint, then the typeface is
		// switched back to regular for the time part.
		timePaint.set(namePaint);
		timePaint.setTypeface(Typeface.DEFAULT);
		messagePaint.setAntiAlias(true);
		messagePaint.setColor(PluginColors.detailpage_Content);
		messagePaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);

		// The comment text is HTML; fromHtml turns it into plain text before it goes to the text
		// view.
		message = new TickerTextView(Html.fromHtml(comment.getMessage()).toString());
		message.allowTicking(false);
		message.setPaint(messagePaint);
		drawBackground = false;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// Max and visible width both follow the block width, so the message wraps to the block.
		message.setMaxWidth(right - left);
		message.setVisibleWidth(right - left);
	}

	@Override
	public int getHeight() {
		// For example, a name spacing of 20 and three message lines at 18 give 20 + 54 = 74; the
		// cast truncates any fraction.
		return (int) (namePaint.getFontSpacing() + message.computeRealLineCount() * messagePaint.getFontSpacing());
	}

	@Override
	protected boolean paintContent(Canvas c, int left, int top, int right, boolean pressed) {
		// ascent() is negative, so subtracting it puts the baseline one ascent below top and keeps
		// the glyphs inside the block.
		float baseline = top - namePaint.ascent();
		c.drawText(name, left, baseline, namePaint);
		// The time text starts where the measured name ends, on the same baseline.
		c.drawText(timeAgo, left + namePaint.measureText(name), baseline, timePaint);
		message.paint(c, messagePaint, left, top + namePaint.getFontSpacing(), false);
		// false: a comment never asks for another frame.
		return false;
	}
}
