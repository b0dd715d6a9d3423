/*
 * Appends the configured country code as a "country" parameter, either to a finished URL string or
 * to a buffer that is still being built.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.Utilities;

/**
 * Several convenience functions that modify strings according to specific use
 * cases.
 */
public class UrlUtils {

    /**
     * Adds a "global" parameter regarding the country-code.
     *
     * @param url the old url to append.
     * @return the new, country-aware url.
     */
    public static String appendCountryCode(final String url) {
        // Always prefixes "&", so the URL must already carry a query part. For example, "...?a=1"
        // becomes "...?a=1&country=" followed by the code. A null url throws NullPointerException.
        return url.concat("&").concat("country").concat("=").concat(DefaultOptions.COUNTRY_CODE);
    }

    /**
     * Adds the country-code parameter to the given buffer.
     *
     * @param url the buffer to append to.
     * @return the same buffer.
     */
    public static StringBuffer appendCountryCode(final StringBuffer url) {
        // Uses the same appendParameter helper as UpdateCheckJob and returns the same buffer so
        // calls can be chained.
        Utilities.appendParameter(url, "country", DefaultOptions.COUNTRY_CODE);
        return url;
    }
}
