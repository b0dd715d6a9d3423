/*
 * Registers a preview code under a given name with the server, then refreshes the shop. execute
 * first fetches a hashed nonce. Without one it returns a connection message and sends nothing.
 * Otherwise it builds a query URL from the code, the name, the user name, the nonce and the locale
 * defaults, and passes it to the inherited doRegister. It returns whatever doRegister gives back.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.UrlUtils;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;

public class AddPreviewKeyJob extends ARegisterJob
{
    /**
     * Both values are URL-encoded into the query in execute and are also shown by toString.
     */
    private final String name;
    private final String previewCode;

    public AddPreviewKeyJob(String name, String previewCode, IRegistrationListener optionalListener)
    {
        this.name = name;
        this.previewCode = previewCode;
        setListener(optionalListener);
    }

    @Override
    public String execute(NonceProvider nonceProvider, IHttpRequestor httpRequestor, String traxUserName)
    {
        // Index 0 holds the hashed nonce used in the query; index 1, the session ID, is not sent
        // by this job.
        String[] hashAndSessionID = nonceProvider.fetchHashedNonceAndSessionID();
        String result;
        if (hashAndSessionID == null)
        {
            result = "Unable to establish connection.";
        }
        else
        {
            // Parameters follow a leading '?' and are joined with '&'. User-supplied text is
            // URL-encoded, while the nonce and the locale defaults are appended unchanged.
            StringBuffer url = new StringBuffer(StringProvider.instance().getURL((byte) 48));
            url.append("?");
            url.append("code").append("=").append(Util.urlEncode(previewCode)).append("&");
            url.append("name").append("=").append(Util.urlEncode(name)).append("&");
            url.append("traxUsername").append("=").append(Util.urlEncode(traxUserName)).append("&");
            url.append("hashedNonce").append("=").append(hashAndSessionID[0]).append("&");
            url.append("language").append("=").append(DefaultOptions.LANGUAGE_CODE).append("&");
            url.append("country").append("=").append(DefaultOptions.COUNTRY_CODE);
            UrlUtils.appendCountryCode(url);

            result = doRegister(httpRequestor, url.toString());
            // refresh the shop so the newly unlocked preview content shows up
            IShopController shopController = PushPluginController.instance().getShopController();
            // The refresh runs whatever doRegister returned, but only on this branch, so a failed
            // nonce fetch leaves the shop untouched.
            shopController.forceUpdate(shopController.getCategories(true));
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Shows the two constructor values, name first, then the preview code.
        return "AddPreviewKeyJob (" + name + ", " + previewCode + ")";
    }
}
