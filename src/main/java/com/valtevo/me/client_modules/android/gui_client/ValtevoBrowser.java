/*
 * An in-app browser for the page given as the extra "url" (help, the user's profile, a reactive
 * channel's query), with a progress strip in the browser colours while a page loads.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;

public class ValtevoBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_browser"));
		final View progress = findViewById(ResourceTranslator.getWidgetId("progress_spacer"));
		progress.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {PluginColors.browser_progressStart, PluginColors.browser_progressEnd}));
		progress.setPivotX(0);
		progress.setScaleX(0);
		WebView web = (WebView) findViewById(ResourceTranslator.getWidgetId("content"));
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setScaleX(newProgress / 100f);
				progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
