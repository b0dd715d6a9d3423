/*
 * Renders a detail row for an event with text, an optional first thumbnail and an optional action
 * icon that makes the row clickable. doUpdateAppearance fills the text and, for picture blocks,
 * requests the first thumbnail from the picture controller with this renderer as listener. If the
 * picture is not ready yet, pictureChanged triggers another update that shows it. setAction builds
 * the launch intent and wires the row click. doCleanUp unregisters from any pending picture and
 * drops all references.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.ITextAndPicturesContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;

/**
 * A renderer that displays generic detail information about an event. May contain an
 * icon and a thumbnail, as well as text in the main area. 
 */
public class DetailsBlockRenderer extends ABaseBlockRenderer implements IPictureChangedListener
{
	//Instance variables
	
	/** The DetailScreen this instance belongs to. */
	private DetailScreen context;
	
	/** The action to use when the user clicks this item. */
	private IAction action;
	
	/** The intent to create for launching the selected action. */
	private Intent actionIntent;
	
	/** The picture this view is waiting for. */
	private String requestedPicUrl = null;
	
	/** The event for which to render the details */
	private IPushEvent event;
	
	/** The click handler for when this row is clicked. */
	protected ADynamicListRow.IRowClickListener rowClickHandler = new ADynamicListRow.IRowClickListener()
	{
		// Does nothing once doCleanUp has nulled the context or when no action intent was built.
		@Override
		public void onClicked( IDynamicListRow clickedRow )
		{
			//delegate the call to the DetailScreen, if there is any action to take
			if( DetailsBlockRenderer.this.context != null && DetailsBlockRenderer.this.actionIntent != null )
			{
				//store the action the user has selected
				DetailsBlockRenderer.this.context.actionSelected( DetailsBlockRenderer.this.action );
				
				//and start the action
				DetailsBlockRenderer.this.context.startActivity( DetailsBlockRenderer.this.actionIntent );
			}
		}
	};
	
	//Constructors
	
	/**
	 * Creates a new instance.
	 * @param c the context to run in.
	 */
	public DetailsBlockRenderer( DetailScreen c, ViewGroup rootView, IPushEvent event )
	{
		// The block is not set here, so doUpdateAppearance checks it for null before drawing.
		super();
		
		this.context = c;
		this.event = event;
		// The DetailScreen is kept as context because both the click handler and setAction's
		// intent building need it.
		this.setContentView( this.createLayout( c ), rootView );
	}
	
	//Inherited Methods
	
	protected View createLayout( Context c )
	{
		LayoutInflater inflater = (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		return inflater.inflate( ResourceTranslator.getLayoutId( "aq_row_details" ), null );
	}
	
	/**
	 * Fires when a requested thumbnail arrives; the rerun of doUpdateAppearance then finds it
	 * loaded and displays it.
	 */
	@Override
	public void pictureChanged(ILoadedPicture picture )
	{
		//just update the view after some component's picture has changed
		this.postUpdateAppearance();
	}
	
	
	
	@Override
	public ITextContentBlock getBlock()
	{
		// Callers must assign an ITextContentBlock, or a subtype, to block for this cast to hold.
		return (ITextContentBlock)this.block;
	}
	
	//Protected Methods
	
	@Override
	protected void doUpdateAppearance()
	{
		//only proceed if we actually know what to show
		if( this.view != null && this.block != null )
		{
			//get the text element
			TextView content = (TextView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_content" ) );
			
			//show the block's text
			content.setText( this.getBlock().getText() );
			
			// Type 3 is treated as a text-and-pictures block, which the cast below relies on.
			if( this.block.getType() == 3 )
			{
				//a thumbnail may be shown, if it's loaded. therefore, we first 
				//try to locate the picture...
				ITextAndPicturesContentBlock pictureBlock = (ITextAndPicturesContentBlock)this.block;
				// Only the first URL is ever used; only row_thumb_1 is filled.
				String[] thumbnailUrls = pictureBlock.getThumbnailUrls();
				
				if( thumbnailUrls != null && thumbnailUrls.length > 0 )
				{
					// The URL is remembered so doCleanUp can unregister this listener if the
					// picture never finished loading.
					this.requestedPicUrl = thumbnailUrls[ 0 ];
					
					// Passing this registers the renderer for change notifications on that
					// picture.
					ILoadedPicture pictureWrapper = PushPluginController.instance().getPictureController().getPicture( this.requestedPicUrl, this );
		
					//the picture may arrive asynchronously, but it may also already be loaded
					//at this point; in that case, show it right away.
					if( pictureWrapper.hasFinishedLoading() )
					{
						//we cannot differentiate pictures right now, so just assume that the first child is
						//this picture.
						ImageView pictureView = (ImageView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_thumb_1" ) );
						
						//if the picture is loaded, set it as the image in the associated view
						pictureView.setImageBitmap( (Bitmap)pictureWrapper.picture() );
						// While the picture is still loading, the thumbnail's visibility is left
						// as it is.
						pictureView.setVisibility( View.VISIBLE );
						
						//we're no longer interested in
						//receiving updates about this picture
						pictureWrapper.removePictureChangedListener( this );
					}
				}
				//hide the view representing the first picture if there are no pictures
				else
				{
					// Without thumbnail URLs the thumbnail view is removed from layout entirely.
					this.view.findViewById( ResourceTranslator.getWidgetId( "row_thumb_1" ) ).setVisibility( View.GONE );
				}
			}
			
			//hide/view the planned action icon
			View row_image = this.view.findViewById( ResourceTranslator.getWidgetId( "row_image" ) );
			// The icon is shown only while an action is set, matching the click handler, which is
			// wired only in that case.
			if( this.action != null )
			{
				((ImageView)row_image).setImageResource( ActionRenderingHelperFactory.getIcon( this.action ) );
				row_image.setVisibility( View.VISIBLE );
			}
			else
			{
				row_image.setVisibility( View.GONE );
			}
			
			//finalize everything:
			this.postInvalidate();
		}
	}
	
	@Override
	protected void doCleanUp()
	{
		super.doCleanUp();
		
		// The picture listener is removed before requestedPicUrl is cleared below, because the
		// removal needs that URL.
		this.context = null;
		
		//if we're waiting for a picture to arrive, we are no longer
		//interested in any updates. remove the listener...
		if( this.requestedPicUrl != null )
			PushPluginController.instance().getPictureController().getPicture( this.requestedPicUrl ).removePictureChangedListener( this );
		// Clearing these makes a later click a no-op and releases the event.
		this.action = null;
		this.actionIntent = null;
		this.event = null;
		this.requestedPicUrl = null;
	}
	
	/**
	 * Allows to select the action for the content such that a user may open it.
	 * @param action the action to take on click, may be null
	 */
	public void setAction( IAction action )
	{
		//save the action (may be null as well)
		this.action = action;
		
		//if we have an action, build the intent as well as set up the click handler
		if( this.action != null )
		{
			// The intent is built once, at set time, from the current context and event; call this
			// before doCleanUp, which nulls both.
			this.actionIntent = ActionRenderingHelperFactory.getIntent( this.action, this.context, this.event );
			// A null action also clears the row listener, so the row stops reacting to clicks.
			this.setRowClickListener( this.rowClickHandler );
		}
		else
		{
			this.actionIntent = null;
			this.setRowClickListener( null );
		}
		
		// Refreshes the row so the action icon matches the new action.
		this.updateAppearance();
	}
	
	/**
	 * @return The currently selected action.
	 */
	public IAction getAction()
	{
		return this.action;
	}
}
