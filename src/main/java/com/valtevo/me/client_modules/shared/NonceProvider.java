/*
 * Fetches a fresh nonce for the user from URL key 12 ("?traxUsername=<u>", reply
 * {"resp-succ":true,"nonce":..,"sessionId":..}) and proves the user with it: the hashed nonce is
 * the lower-case hex SHA-1 of nonce + trax user name, which the server recomputes.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONObject;

import java.security.MessageDigest;

public class NonceProvider {

    private final PushPluginController ppc;
    private final IHttpRequestor httpRequestor;

    public NonceProvider(PushPluginController ppc, IHttpRequestor httpRequestor) {
        this.ppc = ppc;
        this.httpRequestor = httpRequestor;
    }

    /**
     * @return {hashed nonce, session id}, or null without a user name or a server answer
     */
    public String[] fetchHashedNonceAndSessionID() {
        String user = ppc.getUserName();
        if (user == null || user.length() == 0 || httpRequestor == null) return null;
        try {
            String[] lines = httpRequestor.httpRequestGET(StringProvider.instance().getURL((byte) 12)
                    + "?traxUsername=" + Util.urlEncode(user));
            StringBuffer reply = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                reply.append(lines[i]);
            }
            JSONObject json = new JSONObject(reply.toString());
            if (!json.getBoolean("resp-succ")) {
                CoreLog.w("[NonceProvider] no nonce: " + json.optString("resp-err", ""));
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((json.getString("nonce") + user).getBytes("UTF-8"));
            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hash.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            }
            return new String[] {hash.toString(), json.getString("sessionId")};
        } catch (Exception e) {
            CoreLog.w("[NonceProvider] fetching the nonce failed: " + e);
            return null;
        }
    }
}
