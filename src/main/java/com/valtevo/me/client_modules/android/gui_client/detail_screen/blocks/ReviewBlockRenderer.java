/*
 * Row that shows an event's rating as five stars (full, half or empty) and the number of ratings.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.gui.content.IReviewContentBlock;

/**
 * Row for an IReviewContentBlock; getBlock narrows the inherited block field to that type, so
 * setBlock must be given a review block or the cast in getBlock fails.
 */
public class ReviewBlockRenderer extends ABaseBlockRenderer {

	/**
	 * The block is assigned directly, not through setBlock, because no view exists yet;
	 * setContentView then attaches the inflated layout, and the base class fills in the first
	 * appearance from onPostSetContentView.
	 */
	public ReviewBlockRenderer(Context c, DynamicListView list, ViewGroup rootView, IReviewContentBlock block) {
		this.block = block;
		this.setContentView(this.createLayout(c), rootView);
	}

	protected View createLayout(Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(ResourceTranslator.getLayoutId("aq_row_rating"), null);
	}

	@Override
	public IReviewContentBlock getBlock() {
		return (IReviewContentBlock) this.block;
	}

	@Override
	protected void doUpdateAppearance() {
		if (this.getBlock() != null) {
			float rating = this.getBlock().getRating();
			for (int i = 0; i < 5; i++) {
				// Star i is full from i + 0.75 and half from i + 0.25. For example, a rating of
				// 3.6 gives stars 0 to 2 full (3.6 >= 2.75), star 3 half (below 3.75 but at least
				// 3.25) and star 4 empty.
				String star = rating >= i + 0.75f ? "aq_ratingstar_full"
						: rating >= i + 0.25f ? "aq_ratingstar_half" : "aq_ratingstar_empty";
				((ImageView) this.view.findViewById(ResourceTranslator.getWidgetId("star" + i)))
						.setImageResource(ResourceTranslator.getDrawableId(star));
			}
			TextView count = (TextView) this.view.findViewById(ResourceTranslator.getWidgetId("row_content"));
			// The "ratings" string is a format pattern that receives the rating count.
			count.setText(String.format(ResourceTranslator.getString(this.view.getContext(), "ratings"),
					this.getBlock().getRatingCount()));
			this.postInvalidate();
		}
	}
}
