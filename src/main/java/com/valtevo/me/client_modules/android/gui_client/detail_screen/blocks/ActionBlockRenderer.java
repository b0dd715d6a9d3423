/*
 * Row that shows one action's label and icon and runs the action when tapped. Both public
 * constructors go through the private one, which stores the block's action and builds its Intent
 * with ActionRenderingHelperFactory. They then set the label, inflate the action's layout and
 * attach rowClickHandler. A tap reports the action to the DetailScreen through actionSelected and
 * starts the stored Intent.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICallContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;

public class ActionBlockRenderer extends ABaseBlockRenderer {

	private IAction action;
	private String contentText;
	private Intent actionIntent;
	private DetailScreen context;
	
    protected ADynamicListRow.IRowClickListener rowClickHandler = new ADynamicListRow.IRowClickListener() {
        @Override
        public void onClicked(IDynamicListRow clickedRow) {
        	actionActivated();
        }
    };
	
	/**
	 * The Intent is built once here from the application context, and every tap reuses it.
	 */
	private ActionBlockRenderer(DetailScreen context, IPushEvent event, IContentBlock block){
		this.block = block;
		this.action = block.getAction();
		this.context = context;
		this.actionIntent = ActionRenderingHelperFactory.getIntent(this.action, context.getApplicationContext(), event);
	}
	
	private void actionActivated(){
		// After doCleanUp the context is null, so taps are ignored.
		if(this.context != null){
			this.context.actionSelected(this.action);
			this.context.startActivity(this.actionIntent);
		}
	}

	public ActionBlockRenderer(DetailScreen context, ViewGroup rootView, ITextContentBlock block, IPushEvent event){
		this(context, event, block);
		this.contentText = ActionRenderingHelperFactory.getLabel(this.action);
		this.setContentView(this.createLayout(context), rootView);
		this.setRowClickListener(this.rowClickHandler);
	}
	
	public ActionBlockRenderer(DetailScreen context, ViewGroup rootView, ICallContentBlock block, IPushEvent event){
		this(context, event, block);
		this.contentText = ActionRenderingHelperFactory.getLabel(this.action);
		this.setContentView(this.createLayout(context), rootView);
		this.setRowClickListener(this.rowClickHandler);
	}
	
	protected View createLayout(Context c) {
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// ActionRenderingHelperFactory chooses the layout resource per action. The view is
		// inflated without a parent, and setContentView attaches it to rootView.
		return inflater.inflate(ActionRenderingHelperFactory.getLayoutId(this.action), null);
	}

	@Override
	protected void doUpdateAppearance() {
		TextView content = (TextView)this.view.findViewById(ResourceTranslator.getWidgetId("row_content"));
		
		// A null or empty label falls back to the details_row_action_web_content string. The
		// fallback is stored in contentText, so later updates reuse it.
		if(this.contentText == null || this.contentText.equals("")){
			this.contentText = this.context.getString(ResourceTranslator.getStringId("details_row_action_web_content"));
		}
		content.setText(this.contentText);
		
		final int iconId = ActionRenderingHelperFactory.getIcon(this.action);
		// Integer.MIN_VALUE and 0 both mean no icon, which leaves the layout's own image in place.
		if(iconId != Integer.MIN_VALUE && iconId != 0){
			Drawable drawable = this.context.getResources().getDrawable(iconId);
			if(drawable != null){
				((ImageView)this.view.findViewById(ResourceTranslator.getWidgetId("row_image"))).setImageDrawable(drawable);
			}
		}
		
	}
	
	@Override
	protected void doCleanUp(){
		this.context = null;
		this.action = null;
		super.doCleanUp();
	}
}
