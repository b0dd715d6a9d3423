/*
 * Base activity that keeps shared foreground state and localized core strings in step with the
 * Android lifecycle. On creation it fills the string provider once per process, applies the plugin
 * layout and registers the hibernate listener. On resume and pause it updates the shared
 * foreground controller. When AUTO_STOP_BACKEND is set, it also writes an awake state into
 * GuiServiceConfiguration and notifies ValtevoService. The static onResumeCalled and onPauseCalled
 * let other activities drive the same bookkeeping without extending this class, and a
 * configuration change forces the strings to be rebuilt.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.AndroidLocalizationHandler;
import com.valtevo.me.client_modules.android.gui_client.ValtevoForegroundController;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.HibernateShutdownTrigger;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;

public class ValtevoControlActivity extends Activity
{
	/**
	 * Static, so every instance and both static hooks share one controller, which receives the
	 * foreground and background updates of every activity that routes through onResumeCalled and
	 * onPauseCalled.
	 */
	protected static ValtevoForegroundController foreGroundController = new ValtevoForegroundController();
	
	/**
	 * Process-wide flag: once true, later onCreate calls skip the rebuild, and only
	 * onConfigurationChanged bypasses it by passing force.
	 */
	private static boolean coreStringsSet = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) 
    {
    	// Strings are filled before the layout is applied and before super.onCreate, so everything
    	// reached from here already finds them in the provider.
    	resetCoreStrings(false);
    	PluginControl.applyLayout(this);
    	HibernateShutdownTrigger.registerHibernateShutdownListenerIfNecessary();
        super.onCreate(icicle);
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    }

	/**
	 * This method should be called when the GUI gets into foreground.
	 * Will update foreground controller and wake up backend if needed.
	 * 
	 */
	@Override
	protected void onResume() 
	{
		onResumeCalled();
    	super.onResume();
	}

	/**
	 * This method should be called when the GUI gets into foreground.
	 * Will update foreground controller and wake up backend if needed.
	 * 
	 */
	public static void onResumeCalled()
	{
		foreGroundController.updateForegrounded();
		if (PluginOptions.AUTO_STOP_BACKEND)
		{
			// The awake state is written first and ValtevoService is then told the configuration
			// changed; onPauseCalled writes the other value, so the two hooks must stay paired.
			GuiServiceConfiguration.setAwakeState((byte) 0);
			ValtevoService.configurationUpdated();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Forced because coreStringsSet is already true by the time a configuration change
		// arrives; without force a locale switch would leave the old texts in the provider.
		resetCoreStrings(true);
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Sets all strings that can't be branded but thats shown in valtevo plugin
     * @param force force set core strings, even if they are already set
     */
    private void resetCoreStrings(boolean force)
    {
    	if (!coreStringsSet || force)
    	{
	    	// Language and country are refreshed before recomputeUrls runs, so the URLs are
	    	// recomputed after the codes change; keep this order.
	    	DefaultOptions.LANGUAGE_CODE = AndroidLocalizationHandler.getLanguageCode();
	    	DefaultOptions.COUNTRY_CODE = AndroidLocalizationHandler.getCountryCode();
	    	
	    	((StringProvider)StringProvider.instance()).recomputeUrls();
	    	
	    	// Each entry is keyed by a short id in the shared provider, and its text is looked up
	    	// by resource name through ResourceTranslator.
	    	IStringProvider sp = StringProvider.instance();
	    	sp.setString((short) 1, ResourceTranslator.getString(this, "enter_chat"));
	    	sp.setString((short) 2, ResourceTranslator.getString(this, "show_details"));
	    	sp.setString((short) 3, ResourceTranslator.getString(this, "call"));
	    	sp.setString((short) 4, ResourceTranslator.getString(this, "send_sms"));
	    	sp.setString((short) 5, ResourceTranslator.getString(this, "show_on_map"));
	    	sp.setString((short) 6, ResourceTranslator.getString(this, "send_event"));
	    	sp.setString((short) 7, ResourceTranslator.getString(this, "meter"));
	    	sp.setString((short) 8, ResourceTranslator.getString(this, "kilometer"));
	    	sp.setString((short) 9, ResourceTranslator.getString(this, "feet"));
	    	sp.setString((short) 10, ResourceTranslator.getString(this, "yard"));
	    	sp.setString((short) 11, ResourceTranslator.getString(this, "miles"));
	    	sp.setString((short) 12, ResourceTranslator.getString(this, "within"));
	    	sp.setString((short) 13, ResourceTranslator.getString(this, "closer_than"));
	    	sp.setString((short) 14, ResourceTranslator.getString(this, "init_pre_position"));
	    	sp.setString((short) 15, ResourceTranslator.getString(this, "init_pre_credentials"));
	    	// The resource text is a format pattern whose placeholder receives the app name, e.g.
	    	// a pattern with one %s becomes the sentence with the app name inserted.
	    	sp.setString((short) 16, String.format(ResourceTranslator.getString(this, "init_pre_dashboard"),ValtevoApplication.getAppName()));
	    	sp.setString((short) 17, ResourceTranslator.getString(this, "init_pre_content"));
	    	sp.setString((short) 18, ResourceTranslator.getString(this, "offline"));
	    	sp.setString((short) 19, ResourceTranslator.getString(this, "categories"));
	    	sp.setString((short) 21, ResourceTranslator.getString(this, "here_colon"));
	    	sp.setString((short) 20, ResourceTranslator.getString(this, "my_channels"));
	    	
	    	//Error messages
	    	sp.setString((short) 22, ResourceTranslator.getString(this, "server_overload"));
	    	
	    	//Email subject prefix
	    	sp.setString((short) 23, ResourceTranslator.getString(this, "email_subject_prefix"));
	    	sp.setString((short) 24, ResourceTranslator.getString(this, "email_text_pre_content"));
	    	// Two arguments are filled in order, first the app name and then
	    	// DefaultOptions.BRAND_LINK_URL, so the resource pattern must take them in that order.
	    	sp.setString((short) 25, String.format(ResourceTranslator.getString(this, "email_text_post_content"),ValtevoApplication.getAppName(),
	    			DefaultOptions.BRAND_LINK_URL));

	    	//Favorites
	    	sp.setString((short) 26, ResourceTranslator.getString(this, "favorites"));
	    	
	    	// Set last, so an exception from any lookup above leaves the flag false and the next
	    	// onCreate retries the whole block.
	    	coreStringsSet=true;
    	}
    }

	/**
	 * This method should be called when the GUI gets into background.
	 * Will update foreground controller and suspend backend if needed.
	 * 
	 */
	@Override
	protected void onPause() 
	{
		// The hook runs before super.onPause, just as onResume runs its hook before
		// super.onResume.
		onPauseCalled();
		super.onPause();
	}

	/**
	 * This method should be called when the GUI gets into background.
	 * Will update foreground controller and suspend backend if needed.
	 * 
	 */
	public static void onPauseCalled()
	{
		// Here the backend state is updated before the controller is marked backgrounded, the
		// reverse of onResumeCalled, which marks the foreground first.
		if (PluginOptions.AUTO_STOP_BACKEND)
		{
			GuiServiceConfiguration.setAwakeState((byte) 1);
			ValtevoService.configurationUpdated();
		}
		foreGroundController.updateBackgrounded();
	}
    
	
}
