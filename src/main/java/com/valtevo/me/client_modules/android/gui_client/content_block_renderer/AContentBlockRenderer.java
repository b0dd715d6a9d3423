/*
 * A hand-painted block for one content snippet of an event, in snippet mode (list preview) or in
 * full. Its height is the content's height plus padding above and below; paint draws the
 * background, then the content at the padded origin, passing quick mode on (no anti-aliasing while
 * scrolling). A change of width marks the content dirty so that it is laid out again.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ADrawable;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.shared.events.AContentSnippet;

public abstract class AContentBlockRenderer extends ADrawable {

	private static final int PADDING = GuiSettings.getDDP(4);

	private final AContentSnippet contentBlock;
	private final boolean snippetMode;
	private final ColorDrawable background = new ColorDrawable(PluginColors.detailpage_ContentBack);
	private boolean dirty = true;

	protected AContentBlockRenderer(AContentSnippet contentBlock, boolean snippetMode) {
		this.contentBlock = contentBlock;
		this.snippetMode = snippetMode;
	}

	protected AContentSnippet getContentBlock() {
		return contentBlock;
	}

	protected boolean isInSnippetMode() {
		return snippetMode;
	}

	protected boolean isDirty() {
		return dirty;
	}

	protected void setDirty(boolean nuDirty) {
		dirty = nuDirty;
	}

	protected int getContentMaxWidth() {
		return Math.max(1, bounds.width() - 2 * PADDING);
	}

	protected abstract int getContentHeight();

	protected abstract void doEnlarge(int extraHeight);

	/**
	 * @return true while the content needs another frame
	 */
	protected abstract boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode);

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		if (right - left != bounds.width()) {
			dirty = true;
		}
		super.setBounds(left, top, right, bottom);
	}

	@Override
	public int getHeight() {
		return getContentHeight() + 2 * PADDING;
	}

	@Override
	public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
		background.setBounds(bounds.left, bounds.top, bounds.right, bounds.top + getHeight());
		background.paint(c, xOffset, yOffset, quickMode);
		return paintContent(c, bounds.left + xOffset + PADDING, bounds.top + yOffset + PADDING,
				getContentMaxWidth(), quickMode);
	}
}
