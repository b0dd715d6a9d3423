/*
 * Text entry for a comment on the event of the current PostSession (the screen that shows the
 * dialog starts the session with its event). Submit posts the comment through the social
 * controller, whose reply brings the event's comments (change code 3); an empty text only marks
 * the field. Without a Facebook login nothing is sent and a toast says so.
 */
package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.social.SocialController;

public class CommentDialog extends Dialog {

    private final EditText text;

    public CommentDialog(Activity a) {
        super(a);
        setOwnerActivity(a);
        setTitle(ResourceTranslator.getString(a, "dialog_title_enter_comment"));
        setContentView(ResourceTranslator.getLayoutId("aq_comment_dialog"));
        text = (EditText) findViewById(ResourceTranslator.getWidgetId("txt"));
        findViewById(ResourceTranslator.getWidgetId("but_submit")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(ResourceTranslator.getWidgetId("but_cancel")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
    }

    private void submit() {
        String message = text.getText().toString().trim();
        if (message.length() == 0) {
            text.setError(ResourceTranslator.getString(getContext(), "mandatory_field_hint"));
            return;
        }
        SocialController social = (SocialController) PushPluginController.instance().getSocialController();
        if (social.getStatus().getFacebookState() != 2) {
            new Toaster(getContext(), ResourceTranslator.getString(getContext(), "not_logged_in_yet"), false).run();
            return;
        }
        social.comment(PostSession.getEvent(), message);
        dismiss();
    }
}
