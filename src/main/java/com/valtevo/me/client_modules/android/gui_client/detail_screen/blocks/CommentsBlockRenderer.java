/*
 * Shows a preview of an event's comments in one detail-screen row. The constructor stores the
 * event and block, resolves the shared caption strings once, and inflates the row layout.
 * doUpdateAppearance shows either the first comment with the total count in the caption, or a
 * loading or no-comments hint. getFirstCommentText builds that first comment's HTML-formatted
 * line.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.ICommentContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

/**
 * A renderer to show the event's comments.
 */
public class CommentsBlockRenderer extends ABaseBlockRenderer
{
	/** Title: Comments */
	protected static String detailsRowCommentsCaption;
	
	/** Hint: loading */
	protected static String detailsRowCommentsLoading;
	
	/** Hint: no comments yet */
	protected static String detailsRowCommentsNoComments;
	
	/** The event for which to show the comments */
	private IPushEvent event;
	
	/**
	 * Creates a new instance.
	 * @param c the UI context
	 * @param rootView the root view to inflate the view in
	 * @param block the content block to render
	 * @param event the event for the block to render
	 */
	public CommentsBlockRenderer( Context c, ViewGroup rootView, ICommentContentBlock block, IPushEvent event )
	{
		// The event is kept because getFirstCommentText later needs its time zone to format
		// comment timestamps.
		this.event = event;
		this.block = block;
		
	    // These strings are static, so they are resolved only on the first construction. Later
	    // instances reuse them whatever Context they are given.
	    if( CommentsBlockRenderer.detailsRowCommentsCaption == null )
	    	CommentsBlockRenderer.detailsRowCommentsCaption = ResourceTranslator.getString( c, "details_row_comments_caption" );
	    if( CommentsBlockRenderer.detailsRowCommentsLoading == null )
	    	CommentsBlockRenderer.detailsRowCommentsLoading = ResourceTranslator.getString( c, "details_row_comments_content_loading" );
	    if( CommentsBlockRenderer.detailsRowCommentsNoComments == null )
	    	CommentsBlockRenderer.detailsRowCommentsNoComments = ResourceTranslator.getString( c, "details_row_comments_content_no_comments" );
	    	
	    this.setContentView( this.createLayout( c ), rootView );
	}
	
	/**
	 * Inflated without a parent; setContentView attaches the result to rootView.
	 */
	protected View createLayout( Context c )
	{
		LayoutInflater inflater = (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		return inflater.inflate( ResourceTranslator.getLayoutId( "aq_row_comments" ), null );
	}
	
	@Override
	public ICommentContentBlock getBlock()
	{
		// The cast holds because the constructor only ever stores an ICommentContentBlock.
		return (ICommentContentBlock)this.block;
	}
	
	/**
	 * The comments may have arrived before the page listened for the event's changes.
	 */
	@Override
	public void onResume()
	{
		this.updateAppearance();
	}
	
	@Override
	protected void doUpdateAppearance()
	{
		ICommentContentBlock commentBlock = this.getBlock();
		IEventComment[] comments = commentBlock.getComments();
		
		//get the text element
		TextView content = (TextView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_content" ) );
		
		//if we actually have comments, then show the first one
		if( comments != null && comments.length > 0 )
		{
			// Only the first comment is rendered, however many there are.
			content.setText( this.getFirstCommentText( comments[ 0 ] ) );
			TextView caption = (TextView)this.view.findViewById( ResourceTranslator.getWidgetId( "row_caption" ) );
			// The caption gets the count appended, e.g. three comments give
			// detailsRowCommentsCaption + " (3)".
			caption.setText( CommentsBlockRenderer.detailsRowCommentsCaption + " (" + comments.length + ")" );
		}
		//we have no comments; indicate whether we're getting comments from the server or not
		else
		{
			// A load state of 0 is treated as still loading; any other value means loading is done
			// and there are no comments. The caption is left untouched in this branch.
			if( commentBlock.getCommentLoadState() == 0 )
				content.setText( CommentsBlockRenderer.detailsRowCommentsLoading );
			else
				content.setText( CommentsBlockRenderer.detailsRowCommentsNoComments );
		}
	}
	
	/**
	 * Given the first comment in the array, this methods returns a string with the
	 * name of the user and his comment, pre-formatted for display in the UI. Additionally
	 * translates the time-stamp of the post so it can be displayed in the UI as well.
	 * 
	 * @param comment the comment
	 * @return the string to display in the UI
	 */
	private Spanned getFirstCommentText( IEventComment comment )
	{
		// The message text is passed to Html.fromHtml in both branches, so any markup it contains
		// is interpreted.
		Spanned result;
		
		String fromID = comment.getFromID();
		// With a null or empty sender ID, only the message is shown, with no author or time.
		if( fromID == null || fromID.length() <= 0 )
			result = Html.fromHtml( comment.getMessage() );
		else
		{
			String author = PushPluginController.instance().getSocialController().getContactByID( fromID ).getName();
			String htmlBody = Utilities.getDateToTimeAgo( ValtevoActivity.getAppContext(), comment.getTimeStamp(), this.event.getTimeZone() );
			// Produces e.g. "<b>Author</b> <small>(time ago)</small>: message", with the author
			// bold and the relative time small.
			result = Html.fromHtml( "<b>" + author + "</b> <small>(" + htmlBody + ")</small>: " + comment.getMessage() );
		}

		return result;
	}
}
