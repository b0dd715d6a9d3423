/*
 * Formats an address for the detail screen: the street line, then zip code and city (the country
 * code added when known).
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

public class AddressFormatter {

	public static String getTwoLineAddress(IAddress address) {
		StringBuilder city = new StringBuilder();
		append(city, address.getZipCode(), " ");
		append(city, address.getCityName(), " ");
		append(city, address.getCountryCode(), ", ");
		StringBuilder result = new StringBuilder();
		append(result, address.getAddressLine(), "");
		append(result, city.toString(), "\n");
		return result.toString();
	}

	private static void append(StringBuilder b, String part, String separator) {
		if (part != null && part.trim().length() > 0) {
			if (b.length() > 0) {
				b.append(separator);
			}
			b.append(part.trim());
		}
	}
}
