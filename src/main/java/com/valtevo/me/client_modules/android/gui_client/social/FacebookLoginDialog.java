/*
 * The Facebook login. Without useWebView it offers the single sign-on of the Facebook app
 * (startActivityForResult with request 527; the answer comes back through interpretSsoResult) and
 * falls back to the web login when that app is missing. The web login shows
 * DefaultOptions.FACEBOOK_OAUTH_URL in a WebView and takes the access token from the redirect to
 * REDIRECT_URI. Either way the token goes to SocialController.fbLogin, which checks it; with
 * toastOnSuccess a login_successful toast follows.
 */
package com.valtevo.me.client_modules.android.gui_client.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.client_modules.shared.social.SocialStatus;
import com.valtevo.trax.shared.io.Util;

public class FacebookLoginDialog extends Dialog {

    static final String REDIRECT_URI = "fbconnect://success";

    /** toastOnSuccess of the dialog that started the single sign-on */
    private static boolean ssoToast = true;

    private final Activity owner;
    private final boolean toastOnSuccess;

    public FacebookLoginDialog(Activity a, boolean toastOnSuccess, boolean useWebView) {
        super(a);
        owner = a;
        this.toastOnSuccess = toastOnSuccess;
        setOwnerActivity(a);
        setTitle(ResourceTranslator.getString(a, "dialog_title_facebook_login"));
        setContentView(ResourceTranslator.getLayoutId("aq_fb_login"));
        if (useWebView) {
            showWebLogin();
        } else {
            findViewById(ResourceTranslator.getWidgetId("but_ok")).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startSingleSignOn();
                }
            });
        }
    }

    private static String appId() {
        SocialStatus status = (SocialStatus) PushPluginController.instance().getSocialController().getStatus();
        return status.hasFetchedAppId() ? status.getFetchedAppId() : DefaultOptions.BRAND_FB_APP_ID;
    }

    private void startSingleSignOn() {
        Intent sso = new Intent();
        sso.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
        sso.putExtra("client_id", appId());
        ssoToast = toastOnSuccess;
        try {
            owner.startActivityForResult(sso, ValtevoActivity.REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON);
            dismiss();
        } catch (ActivityNotFoundException e) {
            showWebLogin();
        }
    }

    private void showWebLogin() {
        findViewById(ResourceTranslator.getWidgetId("text")).setVisibility(View.GONE);
        findViewById(ResourceTranslator.getWidgetId("but_ok")).setVisibility(View.GONE);
        WebView web = new WebView(getContext());
        web.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) return false;
                String token = Uri.parse(url.replace('#', '?')).getQueryParameter("access_token");
                if (token != null) loggedIn(owner, token, toastOnSuccess);
                dismiss();
                return true;
            }
        });
        ((ViewGroup) findViewById(ResourceTranslator.getWidgetId("content_pane"))).addView(web,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.loadUrl(DefaultOptions.FACEBOOK_OAUTH_URL + "?client_id=" + appId() + "&redirect_uri=" + Util.urlEncode(REDIRECT_URI)
                + "&type=user_agent&display=touch");
    }

    private static void loggedIn(Activity a, String token, boolean toast) {
        ((SocialController) PushPluginController.instance().getSocialController()).fbLogin(token);
        if (toast) new Toaster(a, ResourceTranslator.getString(a, "login_successful"), false).run();
    }

    /** the single sign-on's answer: the access token, or an error text that is shown */
    public static void interpretSsoResult(Activity a, int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            loggedIn(a, token, ssoToast);
        } else if (data != null && data.getStringExtra("error") != null) {
            new Toaster(a, data.getStringExtra("error"), true).run();
        }
    }
}
