package com.valtevo.me.client_modules.android;

import java.util.Locale;

/**
 * The device's language and country codes, for the core's URLs and texts.
 */
public class AndroidLocalizationHandler
{
	public static String getLanguageCode()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}
}
