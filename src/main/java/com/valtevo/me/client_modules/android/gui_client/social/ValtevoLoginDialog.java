/*
 * The login select dialog: the Valtevo login with e-mail and password (shown when
 * PluginOptions.ALLOW_VALTEVO_LOGIN) and the Facebook login, which opens dialog 906. The Valtevo
 * login needs both fields (an empty one is marked and nothing is sent) and goes to the core's
 * LoginRegisterJob; success toasts login_successful and closes the dialog, an error text from the
 * server is shown on the e-mail field.
 */
package com.valtevo.me.client_modules.android.gui_client.social;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;

public class ValtevoLoginDialog extends Dialog {

    private final Activity owner;
    private final EditText email;
    private final EditText password;

    public ValtevoLoginDialog(Activity a) {
        super(a);
        owner = a;
        setOwnerActivity(a);
        setTitle(ResourceTranslator.getString(a, "dialog_title_login_select"));
        setContentView(ResourceTranslator.getLayoutId("aq_login_select"));
        email = (EditText) findViewById(ResourceTranslator.getWidgetId("login_email"));
        password = (EditText) findViewById(ResourceTranslator.getWidgetId("login_password"));
        if (!PluginOptions.ALLOW_VALTEVO_LOGIN) {
            findViewById(ResourceTranslator.getWidgetId("login_row")).setVisibility(View.GONE);
        }
        findViewById(ResourceTranslator.getWidgetId("but_valtevo_login")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        findViewById(ResourceTranslator.getWidgetId("but_fb_login")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                owner.showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
            }
        });
    }

    private void login() {
        String mail = email.getText().toString().trim();
        String pw = password.getText().toString();
        String missing = ResourceTranslator.getString(getContext(), "mandatory_field_hint");
        if (mail.length() == 0) {
            email.setError(missing);
            return;
        }
        if (pw.length() == 0) {
            password.setError(missing);
            return;
        }
        PushPluginController.instance().login(mail, pw, new IRegistrationListener() {
            public void registrationComplete(final String error) {
                owner.runOnUiThread(new Runnable() {
                    public void run() {
                        if (error == null) {
                            new Toaster(owner, ResourceTranslator.getString(owner, "login_successful"), false).run();
                            dismiss();
                        } else {
                            email.setError(error);
                        }
                    }
                });
            }
        });
    }
}
