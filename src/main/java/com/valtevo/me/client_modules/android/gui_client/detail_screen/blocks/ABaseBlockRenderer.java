/*
 * Base of the detail screen's rows: an expanding view row for one content block. setBlock stores
 * a block and refreshes the row; updateAppearance runs the subclass's doUpdateAppearance once a
 * view is set (first when it is set), and postUpdateAppearance does so on the list's UI thread. onResume and onPause are
 * hooks for the page's lifecycle.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;

public abstract class ABaseBlockRenderer extends AExpandingListRow {

	protected IContentBlock block;

	private final Runnable appearanceUpdater = new Runnable() {
		@Override
		public void run() {
			updateAppearance();
		}
	};

	public IContentBlock getBlock() {
		return block;
	}

	public void setBlock(IContentBlock b) {
		block = b;
		updateAppearance();
	}

	/**
	 * Runs on the UI thread only.
	 */
	protected abstract void doUpdateAppearance();

	public void updateAppearance() {
		if (view != null) {
			doUpdateAppearance();
		}
	}

	protected void postUpdateAppearance() {
		DynamicListView list = containerList;
		if (list != null) {
			list.runInUiThread(appearanceUpdater);
		}
	}

	/**
	 * The first appearance is filled in as soon as the view is attached.
	 */
	@Override
	protected void onPostSetContentView() {
		updateAppearance();
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
