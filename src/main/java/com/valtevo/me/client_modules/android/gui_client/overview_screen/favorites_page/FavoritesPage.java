/*
 * The overview page of the user's favourite events (the "favs" channel). An event the user has
 * just un-starred stays in the list for a moment before the channel drops it; its row shows the
 * time left as a shrinking clock. The first time favourites are there, the quick tip about them
 * is shown.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.favorites_page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.AChannelPage;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.EventRow;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListHandler;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class FavoritesPage extends AChannelPage {

	private final Activity owner;

	public FavoritesPage(Activity owner) {
		super(owner, ResourceTranslator.getString(owner, "favorites"));
		this.owner = owner;
		list.setEmptyMessage(ResourceTranslator.getString(owner, "no_favorites_yet_press_to_add"));
	}

	@Override
	protected String getPageTag() {
		return "favs";
	}

	@Override
	protected ResultListHandler buildResultListHandler(Context c, DynamicListView list) {
		return new ResultListHandler(c, list, new IRowFactory() {
			@Override
			public IHandledRow createRow(Context c, DynamicListView list, Object data) {
				FavoriteRow row = new FavoriteRow((IPushEvent) data);
				row.setContainerList(list);
				row.setBackground(new ColorDrawable(PluginColors.background));
				return row;
			}
		});
	}

	@Override
	protected void repopulate(IService newService) {
		super.repopulate(newService);
		if (newService != null && newService.getEvents().length > 0
				&& QuickTipDialog.shouldShowQuicktip(owner, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE)) {
			new QuickTipDialog(owner, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE).show();
		}
	}

	/**
	 * An event row that, once the event is no longer a favourite, draws the time until its
	 * removal.
	 */
	private static class FavoriteRow extends EventRow {

		private final PushEvent event;
		private final Paint clockPaint = new Paint();
		private final RectF clock = new RectF();

		FavoriteRow(IPushEvent event) {
			super(event);
			this.event = event instanceof PushEvent ? (PushEvent) event : null;
			clockPaint.setAntiAlias(true);
			clockPaint.setColor(PluginColors.favorite_remove_clock);
		}

		@Override
		protected boolean doPaint(Canvas c, int x, int topY, int width, boolean clipped, boolean selected) {
			boolean again = super.doPaint(c, x, topY, width, clipped, selected);
			if (event != null && !event.isFavorite()) {
				long left = event.getTimeToRemoveFromFavList() - System.currentTimeMillis();
				if (left > 0) {
					int r = GuiSettings.getDDP(10);
					clock.set(x + width - 3 * r, topY + getContentHeight() - 3 * r, x + width - r, topY + getContentHeight() - r);
					c.drawArc(clock, -90, 360f * left / DefaultOptions.REMOVE_FAVORITE_DELAY, true, clockPaint);
					again = true;
				}
			}
			return again;
		}
	}
}
