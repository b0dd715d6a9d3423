/*
 * Renders a compact list-screen preview of an event's social activity: an optional checkin count
 * line, then up to three one-line comments, each a bold first name followed by a shortened
 * message. The constructor does all text work once and stores names, measured name widths and
 * messages in parallel arrays of equal length. getContentHeight and paintContent only read those
 * arrays. The paints are static and shared by every instance, and the first construction creates
 * them.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

/**
 * Renderer for facebook snippets.
 */
public class FacebookSnippetRenderer extends AContentBlockRenderer {
    private static final int     MAX_COMMENTS        = 3;
    private static final int     MAX_MESSAGE_LENGTH  = 70;
    /**
     * These paints are shared, and paintContent flips anti-aliasing on them, so the last quickMode
     * value applies to every instance until the next paint.
     */
    private static Paint         likesPaint          = null;
    private String               likeString;
    private String[]             commentNames        = null;
    private int[]                commentNameLengths  = null;
    private String[]             commentMessages     = null;
    private static Paint         commentNamePaint    = null;
    private static Paint         commentMessagePaint = null;

    public FacebookSnippetRenderer(CommentsContentBlock contentBlock) {
        super(contentBlock, true);

        if (likesPaint == null) {
            likesPaint = new Paint();
            likesPaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
            likesPaint.setColor(PluginColors.listscreen_Preview);

            commentMessagePaint = new Paint();
            commentMessagePaint.setTextSize(PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE);
            commentMessagePaint.setColor(PluginColors.listscreen_Preview);

            // Copies the message paint's size and color before adding bold, so names and messages
            // share one text size on the same baseline.
            commentNamePaint = new Paint(commentMessagePaint);
            commentNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
            commentNamePaint.setAntiAlias(true);

        }

        ISocialInfo fbi = contentBlock.getEvent().getSocialInfo();
        int checkinsCount = fbi.getOverallCheckinCount();
        // A negative count leaves likeString null, which removes the first line from both the
        // height and the painting.
        if (checkinsCount >= 0) {
            likeString = checkinsCount + " checkins.";
        }

        IEventComment[] facebookComments = fbi.getComments();

        int comms = Math.min(facebookComments.length, MAX_COMMENTS);
        if (comms > 0) {
            commentNames = new String[comms];
            commentMessages = new String[comms];
            commentNameLengths = new int[comms];

            ISocialController fbc = PushPluginController.instance().getSocialController();
            for (int i = 0; i < comms; i++) {
                IEventComment nowComment = facebookComments[i];

                IContact nowFrom = fbc.getContact(nowComment);

                if (nowFrom == null) {
                    commentNames[i] = "";
                    commentNameLengths[i] = 1;
                } else {
                    String name = nowFrom.getName();

                    // Keeps only the text before the first space, e.g. "first last" becomes
                    // "first: ". A name starting with a space stays whole because index 0 is not
                    // cut.
                    int tmpIndex = name.indexOf(' ');
                    if (tmpIndex > 0) {
                        name = name.substring(0, tmpIndex);
                    }

                    name = name + ": ";

                    commentNames[i] = name;
                    // The measured width is the x offset where the message starts, so the message
                    // is drawn directly after the name.
                    commentNameLengths[i] = (int) commentNamePaint.measureText(name);
                }

                String message = nowComment.getMessage();
                // Keeps only the first line, then at most 70 characters, e.g. a 100-character
                // single line keeps its first 70. A message that starts with a newline is not cut
                // at it.
                int tmpIndex = message.indexOf('\n');
                if (tmpIndex > 0) {
                    message = message.substring(0, tmpIndex);
                }
                if (message.length() > MAX_MESSAGE_LENGTH) {
                    message = message.substring(0, MAX_MESSAGE_LENGTH);
                }
                commentMessages[i] = message;
            }

        }

    }

    @Override
    protected int getContentHeight() {
        int ret = 0;

        // Height is one spacing for the checkin line plus one name spacing per comment, e.g.
        // spacing 20 with two comments gives 20 + 40 = 60.
        if (likeString != null) {
            ret += (int) likesPaint.getFontSpacing();
        }
        if (commentNames != null) {
            ret += commentNames.length * (int) commentNamePaint.getFontSpacing();
        }

        return ret;
    }

    @Override
    protected void doEnlarge(int height) {
        // no enlarging.

    }

    @Override
    protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
        likesPaint.setAntiAlias(!quickMode);
        commentMessagePaint.setAntiAlias(!quickMode);

        if (likeString != null) {
            // Subtracting the negative ascent moves the baseline down so the top of the text sits
            // at yPos.
            c.drawText(likeString, xPos, yPos - likesPaint.ascent(), likesPaint);
            yPos += likesPaint.getFontSpacing();
        }

        if (commentNames != null) {
            // Applies the same baseline shift for the first comment row; each later row moves down
            // by one name-paint spacing, matching getContentHeight.
            yPos -= commentNamePaint.ascent();
            for (int i = 0; i < commentNames.length; i++) {
                // Draw name part.
                c.drawText(commentNames[i], xPos, yPos, commentNamePaint);
                // Draw message.
                c.drawText(commentMessages[i], xPos + commentNameLengths[i], yPos,
                        commentMessagePaint);

                yPos += commentNamePaint.getFontSpacing();
            }
        }
        return false;
    }

}
