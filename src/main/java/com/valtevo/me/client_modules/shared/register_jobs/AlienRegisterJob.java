/*
 * Requests registration of an alien ID for the current user. execute fetches a hashed nonce and
 * session ID and returns a connection message if none is available. Otherwise it builds a query
 * URL carrying the user name, both nonce values, the ID as the email parameter, the language, the
 * country and the branding. It returns what the inherited doRegister gives back.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.UrlUtils;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;

public class AlienRegisterJob extends ARegisterJob
{
    private final String alienID;

    public AlienRegisterJob(String alienID)
    {
        this.alienID = alienID;
    }

    @Override
    public String execute(NonceProvider nonceProvider, IHttpRequestor httpRequestor, String traxUserName)
    {
        String[] hashAndSessionID = nonceProvider.fetchHashedNonceAndSessionID();
        if (hashAndSessionID == null)
        {
            return "Unable to establish connection.";
        }

        StringBuffer url = new StringBuffer(StringProvider.instance().getURL((byte) 22));
        url.append("?");
        // The same user name goes out twice, under traxUser and traxUsername, and the alien ID
        // below is sent as the email value.
        url.append("traxUser").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("traxUsername").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("hashedNonce").append("=").append(hashAndSessionID[0]).append("&");
        url.append("sessionId").append("=").append(hashAndSessionID[1]).append("&");
        url.append("email").append("=").append(Util.urlEncode(alienID)).append("&");
        url.append("language").append("=").append(DefaultOptions.LANGUAGE_CODE);
        // appendCountryCode returns the buffer, so the separator before branding can be chained
        // straight onto its result.
        UrlUtils.appendCountryCode(url).append('&');
        url.append("branding").append("=").append(DefaultOptions.BRANDING);

        return doRegister(httpRequestor, url.toString());
    }
}
