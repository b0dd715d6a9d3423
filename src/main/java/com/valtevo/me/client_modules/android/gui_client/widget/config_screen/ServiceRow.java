/*
 * One channel that a widget can show, in the widget configuration list: a radio mark (on or off,
 * in its focus variant while focused or touched) and the channel's name. A tap or D-pad click asks
 * the ICheckedRequestListener to check it; the row does not check itself, the screen calls
 * setChecked.
 */
package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Draws one IService as a row of the widget configuration list. The caller supplies the four radio
 * bitmaps, and doPaint picks one from the checked flag and the highlight state; doLayout
 * ellipsizes the name to the width left beside the radio. A click only forwards the row to the
 * ICheckedRequestListener set by the screen, which decides and calls setChecked; the row holds no
 * link to other rows, so any exclusivity among them lies with the listener. Accessibility events
 * get the full service name.
 */
public class ServiceRow extends ADynamicListRow {

	public interface ICheckedRequestListener {
		/**
		 * Receives the tapped row; the row's mark changes only when the receiver calls setChecked.
		 */
		void handleCheckedRequested(ServiceRow row);
	}

	private static final int PADDING = GuiSettings.getDDP(8);

	private final Bitmap radioOff;
	private final Bitmap radioOffFocus;
	private final Bitmap radioOn;
	private final Bitmap radioOnFocus;
	private final IService service;
	private final Paint namePaint = new Paint();
	/**
	 * The name as drawn; until the first doLayout it is the full, unshortened name.
	 */
	private CharSequence shownName;
	private boolean checked = false;
	private ICheckedRequestListener checkedRequestListener;

	public ServiceRow(Context context, Bitmap radioOff, Bitmap radioOffFocus, Bitmap radioOn, Bitmap radioOnFocus,
			IService service, DynamicListView list) {
		this.radioOff = radioOff;
		this.radioOffFocus = radioOffFocus;
		this.radioOn = radioOn;
		this.radioOnFocus = radioOnFocus;
		this.service = service;
		setContainerList(list);
		shownName = service.getName();
		namePaint.setAntiAlias(true);
		namePaint.setColor(PluginColors.listscreen_Headline);
		namePaint.setTextSize(ResourceTranslator.getDimension(context, "result_list_headline_text_size"));
		setRowClickListener(new IRowClickListener() {
			public void onClicked(IDynamicListRow clickedRow) {
				// The listener is copied to a local once, so a concurrent reset to null between
				// the check and the call cannot throw.
				ICheckedRequestListener l = checkedRequestListener;
				if (l != null) {
					l.handleCheckedRequested(ServiceRow.this);
				}
			}
		});
	}

	public void setCheckedRequestListener(ICheckedRequestListener l) {
		checkedRequestListener = l;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// Only the flag changes here; the new mark shows on the next doPaint.
		postInvalidate();
	}

	public IService getService() {
		return service;
	}

	@Override
	protected int getContentHeight() {
		return PluginLayout.LISTSCREEN_ROW_HEIGHT;
	}

	@Override
	protected void doLayout(int rowContentWidth) {
		// Subtracts the radio and three paddings: before the radio, between radio and name, and at
		// the right edge. Example: 400 wide, radio 32, PADDING 12 gives 332.
		int textWidth = rowContentWidth - radioOn.getWidth() - 3 * PADDING;
		// Math.max keeps the width at 0 or above on very narrow rows; the TextPaint copy is needed
		// because ellipsize takes a TextPaint.
		shownName = TextUtils.ellipsize(service.getName(), new android.text.TextPaint(namePaint), Math.max(textWidth, 0),
				TextUtils.TruncateAt.END);
	}

	@Override
	protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
		int height = getContentHeight();
		// Any of the three states picks the focus variant of the bitmap.
		boolean highlighted = focused || touched || selected;
		Bitmap radio = checked ? (highlighted ? radioOnFocus : radioOn) : (highlighted ? radioOffFocus : radioOff);
		// Centres the bitmap: height 60 and a 32 px bitmap put its top at topY + 14.
		c.drawBitmap(radio, x + PADDING, topY + (height - radio.getHeight()) / 2, null);
		Paint.FontMetrics fm = namePaint.getFontMetrics();
		c.drawText(shownName, 0, shownName.length(), x + radio.getWidth() + 2 * PADDING,
				topY + (height - fm.ascent - fm.descent) / 2, namePaint);
		drawSeparator(c, x, topY, width);
		return false;
	}

	@Override
	public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
		// Uses the full name, not the ellipsized shownName.
		ae.getText().add(service.getName());
	}
}
