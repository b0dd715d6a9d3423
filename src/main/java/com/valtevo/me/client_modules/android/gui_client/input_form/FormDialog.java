/*
 * The input form for a post: a text row and a picture row built into aq_input_form. It edits the
 * current PostSession; the picture row opens the picture source dialog (910), and the picture
 * that comes back is shown through showPicture. Submit needs the text (the field is marked
 * otherwise) and posts it on the session's event through the social controller.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.social.SocialController;

/**
 * The text row and the picture row are inflated into content_pane in that order.
 */
public class FormDialog extends Dialog {

    private final EditText text;
    private final ImageView image;

    public FormDialog(final Activity a) {
        super(a);
        setOwnerActivity(a);
        setTitle(ResourceTranslator.getString(a, "dialog_title_enter_comment"));
        setContentView(ResourceTranslator.getLayoutId("aq_input_form"));
        ViewGroup rows = (ViewGroup) findViewById(ResourceTranslator.getWidgetId("content_pane"));
        LayoutInflater inflater = LayoutInflater.from(a);

        // The row is inflated with rows as its parent but not attached, so it gets that parent's
        // layout params; addView then attaches it explicitly.
        View textRow = inflater.inflate(ResourceTranslator.getLayoutId("aq_form_text_row"), rows, false);
        ((TextView) textRow.findViewById(ResourceTranslator.getWidgetId("label"))).setText(ResourceTranslator.getString(a, "your_comment"));
        text = (EditText) textRow.findViewById(ResourceTranslator.getWidgetId("text"));
        // The text comes back from the session, so whatever was typed before the picture source
        // dialog opened reappears when the form is built again.
        text.setText(PostSession.getText());
        rows.addView(textRow);

        View picRow = inflater.inflate(ResourceTranslator.getLayoutId("aq_form_pic_row"), rows, false);
        image = (ImageView) picRow.findViewById(ResourceTranslator.getWidgetId("image"));
        picRow.findViewById(ResourceTranslator.getWidgetId("image_area")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The typed text is stored in the session before the picture dialog opens, so the
                // next form built from the session shows it again.
                PostSession.setText(text.getText().toString());
                a.showDialog(ValtevoActivity.DIALOG_ID_PIC_SOURCE_SELECT);
            }
        });
        rows.addView(picRow);
        // The session's current picture is shown as soon as the form is built; with none, the
        // image view is hidden.
        showPicture();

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

    /**
     * While it is visible, the form is registered with the session, so PostSession.setPicture can
     * show a newly chosen picture in it.
     */
    protected void onStart() {
        super.onStart();
        PostSession.setForm(this);
    }

    protected void onStop() {
        // The registration is cleared before the stop, so picture updates no longer reach a
        // stopped dialog.
        PostSession.setForm(null);
        super.onStop();
    }

    /** shows the session's picture, if any */
    void showPicture() {
        Bitmap picture = PostSession.getPicture();
        // A null picture hides the image view with GONE, so the row takes no space for it.
        image.setVisibility(picture == null ? View.GONE : View.VISIBLE);
        image.setImageBitmap(picture);
    }

    private void submit() {
        String message = text.getText().toString().trim();
        if (message.length() == 0) {
            text.setError(ResourceTranslator.getString(getContext(), "mandatory_field_hint"));
            return;
        }
        SocialController social = (SocialController) PushPluginController.instance().getSocialController();
        // A Facebook state of 2 counts as logged in. In any other state a toast is shown and the
        // dialog stays open with its text.
        if (social.getStatus().getFacebookState() != 2) {
            new Toaster(getContext(), ResourceTranslator.getString(getContext(), "not_logged_in_yet"), false).run();
            return;
        }
        social.comment(PostSession.getEvent(), message);
        // Restarting the session on the same event clears the text and the picture, so the next
        // form opens empty for that event.
        PostSession.start(PostSession.getEvent());
        dismiss();
    }
}
