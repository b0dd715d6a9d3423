/*
 * The local Facebook user: the access token (null = not logged in) and, once the token has been
 * checked, the user's id, name and picture. write/read turn it into the bytes the controller
 * stores, so the login survives a restart.
 */
package com.valtevo.me.client_modules.shared.social;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Login extends Contact {

    private String accessToken;

    public Login() {
        super(null, null, null);
    }

    public String getAccessToken() {
        return accessToken;
    }

    synchronized void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    synchronized void setUser(String id, String name, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    synchronized void clear() {
        accessToken = null;
        setUser(null, null, null);
    }

    synchronized byte[] write() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            String[] fields = {accessToken, id, name, pictureUrl};
            for (int i = 0; i < fields.length; i++) {
                out.writeBoolean(fields[i] != null);
                if (fields[i] != null) out.writeUTF(fields[i]);
            }
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        return bytes.toByteArray();
    }

    synchronized void read(byte[] stored) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
        String[] fields = new String[4];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = in.readBoolean() ? in.readUTF() : null;
        }
        accessToken = fields[0];
        setUser(fields[1], fields[2], fields[3]);
    }
}
