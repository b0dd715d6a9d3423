/*
 * Carries the streams the content tree is saved to and restored from. Each object writes its own
 * short type tag first; the reader consumes that tag and hands the stream to the matching object.
 */
package com.valtevo.me.client_modules.shared.content_core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CoreSerialisor {

    private final DataOutputStream out;
    private final DataInputStream in;

    public CoreSerialisor(DataOutputStream out) {
        this.out = out;
        this.in = null;
    }

    public CoreSerialisor(DataInputStream in) {
        this.out = null;
        this.in = in;
    }

    public DataOutputStream getOut() {
        return out;
    }

    public DataInputStream getIn() {
        return in;
    }
}
