/*
 * Renders an event's title row with a favorite toggle and an optional share button. The layout is
 * inflated in the constructor and the favorite click listener is wired then. doUpdateAppearance
 * sets the title and chooses the favorite icon from the event's current state. The share button
 * stays hidden unless a share listener was set or sharing is enabled for all instances.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITitleContentBlock;

/**
 * A row renderer that creates a title for an event, and includes a favorite button.
 */
public class EventTitleRenderer extends ABaseBlockRenderer 
{
	/** Display or hide the share button on the UI. If false, the button
	 * will be hidden unless a share listener is set. If true, the button
	 * will be displayed */
	protected static boolean ENABLE_SHARING = false;
	
	//Instance variables
	
	//private refs
	/** The event for which the data gets rendered. May be null. */
	private IPushEvent event;
	
	/** True if this event is sharable */
	private boolean isSharable = false;
	
	/** Listener triggered if the user clicks the favorite button */
	private View.OnClickListener favoriteButtonOnClickListener = new View.OnClickListener() 
	{
		// Kept as a field so the same listener instance is attached at inflation.
		@Override
		public void onClick(View v) 
		{
			EventTitleRenderer.this.favoriteButtonPressed();
		}
	};
	
	//Constructors
	
	/**
	 * Creates a new instance.
	 * @param c the UI context
	 * @param rootView the root view to inflate the view in
	 * @param block the content block to render
	 * @param event the event that the block holds the data for
	 */
	public EventTitleRenderer( Context c, ViewGroup rootView, ITitleContentBlock block, IPushEvent event  )
	{
		// Event and block must be set before setContentView, since the view may be drawn from
		// them.
		this.event = event;
		this.block = block;
		
		this.setContentView( this.createLayout( c ), rootView );
	}
	
	//Inherited Methods
	
	protected View createLayout( Context c )
	{
		LayoutInflater inflater = (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View result = inflater.inflate( ResourceTranslator.getLayoutId( "aq_row_title" ), null );
		
		//add click handler for favoring a plug-in instance
		View btnFavorite = result.findViewById( ResourceTranslator.getWidgetId("btn_favorite") );
		// Only the favorite listener is wired here; the share button gets its listener later
		// through setShareClickListener.
		btnFavorite.setOnClickListener( this.favoriteButtonOnClickListener );
		
		return result;
	}
	
	@Override
	protected void doUpdateAppearance()
	{
		//only proceed if we actually know what to show
		if(this.getBlock() != null )
		{
			//set the text element
			TextView titleText = (TextView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_caption" ) );
			titleText.setText(this.getBlock().getTitle());
			
			//update the state of the favorite button accordingly
			if(this.event != null)
				updateFavoriteBtnState(this.event.isFavorite());
			
			View btnShare = this.view.findViewById( ResourceTranslator.getWidgetId( "btn_share" ) );
			// The button is hidden only when both the static flag and isSharable are false.
			if( !EventTitleRenderer.ENABLE_SHARING && !this.isSharable )
				btnShare.setVisibility( View.GONE );
			else
				btnShare.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	protected void doCleanUp()
	{
		// With the event cleared, later favorite clicks return early and the icon is no longer
		// refreshed.
		this.event = null;
		
		super.doCleanUp();
	}
	
	//Private Methods
	
	/**
	 * @param isFavorite True if the event is identified as a favorite 
	 */
	private void updateFavoriteBtnState(boolean isFavorite)
	{
		//on/off state of the favorite button
		String btnName;
		// Picks the "set" drawable for favorites and the plain one otherwise.
		if(isFavorite)
			btnName = "aq_favorite_btn_set";
		else
			btnName = "aq_favorite_btn";
		
		((ImageView)this.view.findViewById( ResourceTranslator.getWidgetId( "icon" ))).setImageResource(ResourceTranslator.getDrawableId(btnName));
	}
	
	@Override
	public ITitleContentBlock getBlock()
	{
		return (ITitleContentBlock)this.block;
	}
	
	/**
	 * Must be called after construction, since it looks up the inflated view. Passing null marks
	 * the row unsharable but leaves any earlier listener on the button.
	 */
	public void setShareClickListener( View.OnClickListener shareButtonListener )
	{
		View shareBtn = this.view.findViewById( ResourceTranslator.getWidgetId( "btn_share" ) );
		if( shareButtonListener != null && shareBtn != null )
		{
			shareBtn.setOnClickListener( shareButtonListener );
		}
		
		this.isSharable = ( shareButtonListener != null );
		
		this.updateAppearance();
	}
	
	/** Handle if the event is marked as a favorite. */
	private void favoriteButtonPressed()
	{
		//nothing to toggle without an event
		if( this.event == null )
			return;
		
		//toggle the favorite state in the GUI and in the actual event:
		boolean wasFavorite = this.event.isFavorite();
		// The icon is updated from the computed new value, not by re-reading the event's state.
		PushPluginController.instance().setEventAsFavorite( this.event, !wasFavorite );
		this.event.isFavorite();
		this.updateFavoriteBtnState( !wasFavorite );
	}
}
