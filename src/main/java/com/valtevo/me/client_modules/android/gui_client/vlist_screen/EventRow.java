/*
 * A list row for one push event: a dot that is red while the event is unread, the headline, the
 * preview text and, where the event shows one, its distance. Factory makes these rows for a
 * ResultListHandler.
 */
package com.valtevo.me.client_modules.android.gui_client.vlist_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextPaint;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.AAnimatedRow;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.events.TextContentSnippet;

/**
 * Draws one push event as a fixed-height row straight onto the canvas: a read-state dot, the bold
 * headline, an optional right-aligned distance on the headline's line and, for text snippets only,
 * a one-line preview below it. The nested Factory builds a row for each datum, which must be an
 * IPushEvent, and attaches it to the list with the plugin background colour. No layout pass is
 * needed because every width is measured and every text ellipsized during doPaint. contains uses
 * the event's equals.
 */
public class EventRow extends AAnimatedRow implements IRowFactory.IHandledRow {

	public static class Factory implements IRowFactory {
		@Override
		public IHandledRow createRow(Context c, DynamicListView list, Object data) {
			// The cast throws ClassCastException for any datum that is not an IPushEvent, so a
			// handler using this factory must supply only events.
			EventRow row = new EventRow((IPushEvent) data);
			row.setContainerList(list);
			row.setBackground(new ColorDrawable(PluginColors.background));
			return row;
		}
	}

	/**
	 * DOT is the dot's radius, so the dot column takes 2 * DOT plus a PADDING on each side before
	 * the text begins.
	 */
	private static final int PADDING = GuiSettings.getDDP(8);
	private static final int DOT = GuiSettings.getDDP(5);

	private final IPushEvent event;
	private final TextPaint headlinePaint = new TextPaint();
	private final TextPaint snippetPaint = new TextPaint();
	private final Paint distancePaint = new Paint();
	private final Paint dotPaint = new Paint();

	public EventRow(IPushEvent event) {
		this.event = event;
		headlinePaint.setAntiAlias(true);
		headlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
		headlinePaint.setColor(PluginColors.listscreen_Headline);
		headlinePaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE * 1.2f);
		snippetPaint.setAntiAlias(true);
		snippetPaint.setColor(PluginColors.listscreen_Snippet);
		snippetPaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
		// set copies every snippetPaint setting, so it must follow the snippet setup; only colour
		// and alignment are then overridden.
		distancePaint.set(snippetPaint);
		distancePaint.setColor(PluginColors.listscreen_Distance);
		distancePaint.setTextAlign(Paint.Align.RIGHT);
		dotPaint.setAntiAlias(true);
	}

	@Override
	public Object getData() {
		return event;
	}

	@Override
	public boolean contains(Object data) {
		return event.equals(data);
	}

	@Override
	protected int getContentHeight() {
		return PluginLayout.LISTSCREEN_ROW_HEIGHT;
	}

	@Override
	protected void doLayout(int rowContentWidth) {
	}

	@Override
	protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
		// Example: with PADDING 16 and DOT 10 px, the text starts at x + 52.
		int textLeft = x + 2 * PADDING + 2 * DOT;
		// ascent is negative, so subtracting it puts the headline's top at topY + PADDING.
		float headlineBase = topY + PADDING - headlinePaint.ascent();
		dotPaint.setColor(event.getRead() ? PluginColors.eventReadIndicator_read : PluginColors.eventReadIndicator_unread);
		// The centre lies half an ascent above the baseline, level with the middle of the
		// capitals, and its left edge sits at x + PADDING.
		c.drawCircle(x + PADDING + DOT, headlineBase + headlinePaint.ascent() / 2, DOT, dotPaint);
		// Without a distance the empty string is drawn, which paints nothing, and no width is
		// reserved for it.
		String distance = event.showDistanceLine() && event.getDistanceText() != null ? event.getDistanceText() : "";
		float distanceWidth = distance.length() > 0 ? distancePaint.measureText(distance) + PADDING : 0;
		// With right alignment this x is the text's right edge.
		c.drawText(distance, x + width - PADDING, headlineBase, distancePaint);
		// Example: x 0, width 480, PADDING 16, textLeft 52 gives 412 px for text.
		float textWidth = x + width - PADDING - textLeft;
		// The headline yields the distance's width plus a PADDING gap, so the two never overlap; a
		// null headline prints as "null".
		c.drawText(TextUtils.ellipsize(String.valueOf(event.getHeadline()), headlinePaint, textWidth - distanceWidth,
				TextUtils.TruncateAt.END).toString(), textLeft, headlineBase, headlinePaint);
		// instanceof is false for null, so events without a text snippet draw no second line.
		if (event.getContentSnippet() instanceof TextContentSnippet) {
			String snippet = String.valueOf(((TextContentSnippet) event.getContentSnippet()).getText());
			// The snippet uses the full textWidth, since the distance sits only on the headline's
			// line.
			c.drawText(TextUtils.ellipsize(snippet, snippetPaint, textWidth, TextUtils.TruncateAt.END).toString(), textLeft,
					headlineBase + headlinePaint.descent() + PADDING / 2 - snippetPaint.ascent(), snippetPaint);
		}
		drawSeparator(c, x, topY, width);
		return false;
	}
}
