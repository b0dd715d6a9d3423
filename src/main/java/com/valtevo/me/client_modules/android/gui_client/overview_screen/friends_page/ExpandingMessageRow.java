/*
 * A list row that rolls open to show one centred, wrapped message.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;

/**
 * Its content is a single TextView that updateMessage can change later.
 */
public class ExpandingMessageRow extends AExpandingListRow {

	private final TextView messageView;

	public ExpandingMessageRow(Context c, DynamicListView list, String message) {
		containerList = list;
		messageView = new TextView(c);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextColor(PluginColors.listscreen_Headline);
		// The size is given in pixels, taken straight from the dimension resource, so the TextView
		// applies no further scaling.
		messageView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
				ResourceTranslator.getDimension(c, "result_list_headline_text_size"));
		int padding = GuiSettings.getDDP(12);
		messageView.setPadding(padding, padding, padding, padding);
		messageView.setText(message);
		// the message is drawn onto the list, so its view only needs a root of its own
		FrameLayout root = new FrameLayout(c);
		// Full width and wrapped height let the row's height follow the number of lines the
		// message wraps to.
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(messageView, root);
	}

	public void updateMessage(String message) {
		// The text is replaced, then a repaint is requested so the new message shows on the list.
		messageView.setText(message);
		postInvalidate();
	}
}
