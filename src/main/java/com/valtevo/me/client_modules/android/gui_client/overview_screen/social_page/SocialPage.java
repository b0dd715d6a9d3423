/*
 * The overview page of the local wall (the "locwall" channel): the posts near the user, led by a
 * row that invites the user to post and opens the input form.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;

import java.util.Random;

public class SocialPage extends AChannelPage {

	/**
	 * The owner is final so the click listener can capture it and open the input-form dialog on
	 * it.
	 */
	public SocialPage(final Activity owner) {
		super(owner, ResourceTranslator.getString(owner, "to_wall"));
		PostNowRow postRow = new PostNowRow(owner);
		postRow.setBackground(new ColorDrawable(PluginColors.background));
		postRow.setRowClickListener(new ADynamicListRow.IRowClickListener() {
			@Override
			public void onClicked(IDynamicListRow clickedRow) {
				owner.showDialog(ValtevoActivity.DIALOG_ID_INPUT_FORM);
			}
		});
		// Added as a pre-row, so the prompt sits ahead of the wall's posts and is not one of the
		// channel's results.
		resultListHandler.addPreRow(postRow);
	}

	/**
	 * SettingsScreen.isPage adds the same "locwall" tag to hide this channel from the channel
	 * manager, so the two strings must stay equal.
	 */
	@Override
	protected String getPageTag() {
		return "locwall";
	}

	/**
	 * A row with one of the post prompts.
	 */
	private static class PostNowRow extends ADynamicListRow {

		private final String prompt;
		private final int height;
		private final int padding;
		private final Paint paint = new Paint();

		PostNowRow(Activity owner) {
			String[] prompts = owner.getResources().getStringArray(ResourceTranslator.getArray("wall_post_prompts"));
			// The prompt is picked once, when the row is built. The array needs at least one
			// entry, since Random.nextInt(0) throws.
			prompt = prompts[new Random().nextInt(prompts.length)];
			height = (int) ResourceTranslator.getDimension(owner, "socialpage_post_row_height");
			padding = (int) ResourceTranslator.getDimension(owner, "socialpage_post_row_padding");
			paint.setAntiAlias(true);
			paint.setColor(PluginColors.socialpage_PostNowTxt);
			paint.setTextSize(ResourceTranslator.getDimension(owner, "socialpage_post_row_text_size"));
		}

		@Override
		protected int getContentHeight() {
			return height;
		}

		/**
		 * Nothing to lay out: the height comes from a resource and the text is placed in doPaint.
		 */
		@Override
		protected void doLayout(int rowContentWidth) {
		}

		@Override
		protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
			// The baseline centres the text vertically; ascent is negative. With height 60, ascent
			// -20 and descent 5 the baseline lies (60 + 20 - 5) / 2 = 37.5 below topY, so the
			// glyphs span 17.5 to 42.5 around the middle at 30.
			c.drawText(prompt, x + padding, topY + (height - paint.ascent() - paint.descent()) / 2, paint);
			drawSeparator(c, x, topY, width);
			return false;
		}
	}
}
