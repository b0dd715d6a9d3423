/*
 * Builds the vertical comment block on an event's detail screen from the event's social info. When
 * comments exist, the first three at most become CommentRenderer children. All of them share one
 * invalidation listener, so a change in any child invalidates this whole container. With no
 * comments, a single centered, background-less TextBlock takes their place.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Paint;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.ADrawableContainerVertical;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.android.widgets.TextBlock;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;

public class FacebookCommentBlock extends ADrawableContainerVertical {

    public FacebookCommentBlock(CommentsContentBlock contentBlock, IPushEvent event) {
        setElementPadding(PluginLayout.DETAILSCREEN_COMMENT_VPADDING);

        ISocialInfo fbInfo = contentBlock.getEvent().getSocialInfo();

        IEventComment[] facebookComments = fbInfo.getComments();
        int l = facebookComments.length;
        if (l > 0) {
            // One listener instance serves every child, and the qualified this makes it forward to
            // the outer container rather than to itself.
            IInvalidationListener invalidListener = new IInvalidationListener() {

                @Override
                public void invalidated() {
                    FacebookCommentBlock.this.invalidated();
                }
            };
            // Caps the rows, e.g. five comments give three renderers.
            l = Math.min(3, l);
            for (int i = 0; i < l; i++) {
                CommentRenderer toAdd = new CommentRenderer(facebookComments[i], event);
                toAdd.setInvalidatedListener(invalidListener);
                elements.add(toAdd);
            }
        } else {
            String s;

            // A like state of 0 shows only an ellipsis placeholder; any other state shows the
            // translated write_a_comment prompt.
            if (fbInfo.getLikeState() == 0) {
                s = " ... ";
            } else {
                s = ResourceTranslator.getString(ValtevoApplication.getAppContext(), "write_a_comment");
            }

            TextBlock noCommentsBlock = new TextBlock(s);
            // Each block gets its own Paint, two units smaller than detail content text, so the
            // placeholder reads as secondary.
            Paint p = new Paint();
            p.setColor(PluginColors.detailpage_Content);
            p.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE - 2);
            noCommentsBlock.setPaint(p);
            noCommentsBlock.setDrawBackground(false);
            noCommentsBlock.setTextCentered(true);
            elements.add(noCommentsBlock);
        }
    }

}
