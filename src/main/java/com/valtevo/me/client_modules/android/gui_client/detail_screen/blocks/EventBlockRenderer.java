/*
 * Renders an event's dates and, when social features apply, its RSVP controls and attendance. The
 * constructor gives event and context to ASocialBlockRenderer and inflates a layout whose RSVP
 * button opens an activity dialog. doUpdateAppearance writes the date text from buildTimingText,
 * which prefers ranges over single dates and caps the lines. When the social conditions hold, it
 * also shows the user's attend status and hands the IDs of attending friends to
 * updateSocialContent. doCleanUp nulls the context first, which turns later updates into no-ops.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IEventContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

import java.util.ArrayList;

/**
 * A renderer showing an event's dates and, if available, its attendance details.
 */
public class EventBlockRenderer extends ASocialBlockRenderer
{
	//Constants
	
	/** The maximum number of lines to display for date details */
	private static final int MAX_DATE_LINES = 7;
	
	/** Color of the attend status text */
	private static final int TEXT_COLOR_ATTEND_YES = Color.argb( 0xFF, 0, 210, 0 );
	
	/** Color of the attend status text */
	private static final int TEXT_COLOR_ATTEND_MAYBE = 0xff0000FF;
	
	/** Color of the attend status text */
	private static final int TEXT_COLOR_ATTEND_NO = 0xffFF0000;
	
	//Instance variables
	
	/** The click handler for the RSVP button. */
	protected View.OnClickListener rsvpButtonHandler = new View.OnClickListener()
	{
		// The context must be an Activity or this cast throws; the dialog is created by whatever
		// handles ID 657 in that activity.
		@Override
		public void onClick( View v )
		{
			//forward the onClick to the context (should be an activity), so we can show a dialog dynamically
			((Activity)EventBlockRenderer.this.context).showDialog( 657 );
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
	public EventBlockRenderer( Context c, ViewGroup rootView, IEventContentBlock block, IPushEvent event  )
	{
		// The superclass receives event and context; this class reads this.context and this.event
		// but only ever assigns context to null.
		super( event, c );
		
		// The block is set before inflation so it is available when the view is drawn.
		this.block = block;
		
		this.setContentView( this.createLayout( c ), rootView );
	}
	
	//Inherited Methods
	
	protected View createLayout( Context c )
	{
		LayoutInflater inflater = (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// The RSVP handler and friendAvatars container are bound once here; friendAvatars is the
		// container updateSocialContent is expected to fill.
		View result = inflater.inflate( ResourceTranslator.getLayoutId( "aq_row_attend" ), null );
        
        //wire the click handler for the RSVP button
        result.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) ).setOnClickListener( this.rsvpButtonHandler );
        
        //remember the container for the social contact icons
        this.friendAvatars = (LinearLayout)result.findViewById( ResourceTranslator.getWidgetId( "row_avatar_container" ) );
		
		return result;
	}
	
	@Override
	protected void doUpdateAppearance()
	{
		// The context is null after doCleanUp, so nothing is redrawn once cleaned up.
		if( this.context != null )
		{
			TextView dateDetails = (TextView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_dates" ) );
			IEventContentBlock b = (IEventContentBlock)this.block;
			// Without timing info, a fixed default string is shown instead of dates.
			if( b.hasTimingInfo() )
				dateDetails.setText( this.buildTimingText() );
			else
				dateDetails.setText( ResourceTranslator.getString( context, "details_row_attend_content_default" ) );
			
	        //show the social details, but only if we are logged in
	        //and the event can be attended
	        ISocialController socialCtrl = PushPluginController.instance().getSocialController();
	        // Social content appears only when the Facebook state is 2 and canAttend returns 1;
	        // otherwise it is hidden below.
	        if( socialCtrl.getStatus().getFacebookState() == 2 && this.getBlock().canAttend() == 1 )
	        {
				this.view.findViewById( ResourceTranslator.getWidgetId( "row_content_social" ) ).setVisibility( View.VISIBLE );
		        this.view.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) ).setVisibility( View.VISIBLE );

		        //enable the rsvp button if you can attend
		        Button rsvpButton = (Button)this.view.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) );
		        rsvpButton.setEnabled( this.getBlock().canAttend() == 1 );
		        
		        //set the attend status
	    		TextView attendText = (TextView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_attend_status" ) );
	        	// The attend state maps 1 to yes in green, 2 to no in red and 3 to maybe in blue;
	        	// any other value gives empty text.
	        	byte attendState = this.getBlock().isAttended();
	        	
	        	switch( attendState )
	        	{
	        	case 1:
	        		attendText.setText( ResourceTranslator.getStringId( "details_row_attend_type_yes" ) );
	        		attendText.setTextColor( TEXT_COLOR_ATTEND_YES );
	        		break;
	    			
	        	case 2:
	        		attendText.setText( ResourceTranslator.getStringId( "details_row_attend_type_no" ) );
	        		attendText.setTextColor( TEXT_COLOR_ATTEND_NO );
	        		break;
	    			
	        	case 3:
	        		attendText.setText( ResourceTranslator.getStringId( "details_row_attend_type_maybe" ) );
	        		attendText.setTextColor( TEXT_COLOR_ATTEND_MAYBE );
	        		break;
	    		
	        	//default case: unknown attend status; show no text
	        	default:
	        		attendText.setText( "" );
	        	}
		        
		        // Only state 0 hides the status view; another unmapped value, such as 4, leaves it
		        // visible but empty.
		        if( attendState == 0 )
	        		attendText.setVisibility( View.GONE );
		        else
		        	attendText.setVisibility( View.VISIBLE );
		        
		        //show the avatars of the friends that join the event
	    		ArrayList<String> friendIds = new ArrayList<String>();
	    		// Only friends whose attend type is 1 are collected; the total passed along is
	    		// getAttendCount for type 1.
	    		IAttendInfo[] friendAttendInfos = this.getBlock().getFriendAttendInfos();
	    		if( friendAttendInfos != null && friendAttendInfos.length > 0 )
	    		{
	    			for( int i = 0; i < friendAttendInfos.length; i++ )
	    				if( friendAttendInfos[ i ].getAttendType() == 1 )
	    					friendIds.add( friendAttendInfos[ i ].getUserId() );
	    		}
	    		this.updateSocialContent( friendIds, this.getBlock().getAttendCount( (byte)1 ) );

	        }
	        else
	        {
				//disable the social content, if any
	        	this.view.findViewById( ResourceTranslator.getWidgetId( "row_content_social" ) ).setVisibility( View.GONE );
	        	// The RSVP button is hidden along with the social section, and the row's own click
	        	// listener is cleared.
	        	this.view.findViewById( ResourceTranslator.getWidgetId( "row_rsvp" ) ).setVisibility( View.GONE );
	        	
	        	//disable the click handler
				this.view.setOnClickListener( null );
	        }
	    	
	    	//finalize everything:
	    	this.postInvalidate();
		}
	}
	
	/**
	 * Builds the timing text to display to the screen.
	 * @return the timing text
	 */
	private String buildTimingText()
	{
		// Returns an empty string when there are neither ranges nor dates.
		StringBuilder ret = new StringBuilder();
		IEventContentBlock b = (IEventContentBlock)this.block;
		
		// Ranges win over single dates; the dates are consulted only when the ranges array is
		// empty.
		long[][] ranges = b.getRanges();
		
		//retrieve the event's time zone id to interpret the timing information
		String timeZoneId = this.event.getTimeZone();
		
		//map out the date ranges, if any; otherwise use the complete dates
		if( ranges.length > 0 )
		{
			//add the first range, without seperators
			this.appendRangeText( ret, ranges[ 0 ], timeZoneId );
			
			//append the following ranges, with seperators
			int lines = Math.min( ranges.length, EventBlockRenderer.MAX_DATE_LINES );
			// Lines are capped at MAX_DATE_LINES; e.g. 10 ranges give the first plus ranges 1 to
			// 6, so 7 lines with no trailing newline.
			for( int i = 1; i < lines; i++ )
			{
				ret.append( '\n' );
				appendRangeText( ret, ranges[ i ], timeZoneId );
			}
		}
		else if( b.getDates().length > 0 )
		{
			// Each date is formatted in the event's time zone, like the ranges.
			ret.append( Utilities.getDateTimeString( this.context, b.getDates()[ 0 ], timeZoneId ) );
			
			int lines = Math.min( b.getDates().length, EventBlockRenderer.MAX_DATE_LINES );
			for( int i = 1; i < lines; i++ )
			{
				ret.append( '\n' );
				ret.append( Utilities.getDateTimeString( this.context, b.getDates()[ i ], timeZoneId ) );
			}
		}
		
		return ret.toString();
	}
	
	/**
	 * Helper method, creates the string containing the range of the datetimes.
	 * @param b the string buffer to append to
	 * @param range the range to append
	 * @param timeZoneId the time zone id to display the times in
	 */
	private void appendRangeText( StringBuilder b, long[] range, String timeZoneId )
	{
		// Element 0 is the start and element 1 the end, joined as "start - end".
		b.append( Utilities.getDateTimeString( this.context, range[ 0 ], timeZoneId ) );
		b.append( " - " );
		b.append( Utilities.getDateTimeString( this.context, range[ 1 ], timeZoneId ) );
	}
	
	@Override
	public IEventContentBlock getBlock()
	{
		return (IEventContentBlock)this.block;
	}
	
	@Override
	protected boolean shouldShowCurrentUserAvatar()
	{
		// The current user's avatar is shown only when the user's own attend state is 1.
		return this.getBlock().isAttended() == 1;
	}
	
	@Override
	protected void doCleanUp()
	{
		// Set to null before super.doCleanUp, so a pending doUpdateAppearance returns early
		// instead of touching the view.
		this.context = null;
		
		super.doCleanUp();
	}
}
