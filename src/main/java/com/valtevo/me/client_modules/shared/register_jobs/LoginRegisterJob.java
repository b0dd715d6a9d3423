/*
 * Logs a user in with an email and password. execute rejects short or missing data before any
 * network use, then fetches a hashed nonce and session ID. It builds a query URL holding the user,
 * the email and the locale; the password travels only in the POST body. The POST is retried on
 * IOException, and the UTF-8 reply is parsed as JSON. A null return means the server reported
 * success; any other value is an error message for the caller.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.UrlUtils;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

public class LoginRegisterJob extends ARegisterJob
{
    private final String email;
    private final String password;

    public LoginRegisterJob(String email, String password)
    {
        this.email = email;
        this.password = password;
    }


    @Override
    public String execute(NonceProvider nonceProvider, IHttpRequestor requestor, String traxUserName)
    {
        // An email under three characters or an empty password is rejected here, so "ab" never
        // reaches the network; only the email is logged.
        if (email == null || email.length() < 3 || password == null || password.length() < 1)
        {
            CoreLog.e("Invalid login data: " + email);
            return "Invalid/missing login data";
        }

        String[] hashAndSessionID = nonceProvider.fetchHashedNonceAndSessionID();
        if (hashAndSessionID == null)
        {
            return "Unable to establish connection.";
        }

        StringBuffer url = new StringBuffer(StringProvider.instance().getURL((byte) 22));
        url.append("?");
        url.append("traxUser").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("traxUsername").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("hashedNonce").append("=").append(hashAndSessionID[0]).append("&");
        url.append("sessionId").append("=").append(hashAndSessionID[1]).append("&");
        url.append("email").append("=").append(Util.urlEncode(email)).append("&");
        url.append("language").append("=").append(DefaultOptions.LANGUAGE_CODE);
        UrlUtils.appendCountryCode(url).append('&');
        url.append("loginaction").append("=").append("jaha");

        // send the url; the password goes in the POST body, not in the query
        byte[] body = ("passwrd=" + Util.urlEncode(password)).getBytes();
        // Allows up to four attempts. The pause after a failure is 2000 ms times the attempt
        // index, so failures at indices 0, 1, 2 and 3 wait 0, 2, 4 and 6 seconds, and reply stays
        // null if all four fail.
        int iteration = 0;
        int maxIteration = 4;
        String[] reply = null;
        while (iteration < maxIteration)
        {
            try
            {
                // A successful POST stores the decoded reply and breaks out before iteration is
                // advanced.
                reply = new String[] {new String(requestor.httpRequestRawPOST(url.toString(), body), "UTF-8")};
                break;
            }
            catch (IOException ie)
            {
                CoreLog.log((byte) 2, "[PushPluginController] registerLogin failed with IOException: " + ie.getMessage());
                // linear back-off from 0.. 6 seconds
                long ts = 2000 * iteration;
                // back off before try again
                try
                {
                    Thread.sleep(ts);
                }
                catch (InterruptedException e)
                {
                    // keep the interrupt for the thread's owner and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            iteration++;
        }
        if (reply == null)
        {
            // Reached after four IOExceptions, or after an interrupt during a back-off pause.
            return "Connection problem";
        }

        // join the reply lines
        StringBuffer message = new StringBuffer();
        // reply holds a single element here, so the join just copies that one string.
        for (int i = 0; i < reply.length; i++)
        {
            message.append(reply[i]);
        }

        // create JSON response object upon returned String
        try
        {
            JSONObject response = new JSONObject(message.toString());

            // try to read response status and retrieve error message if failed
            String result;
            // A true resp-succ gives the null success result; otherwise the server's resp-err text
            // becomes the returned error message.
            if (response.getBoolean("resp-succ"))
            {
                result = null;
            }
            else
            {
                // request failed, access error message
                result = response.getString("resp-err");
            }
            return result;
        }
        catch (JSONException e)
        {
            // the server did not provide JSON, reason unknown...
            return "Invalid server response (JSON failed)";
        }
    }
}
