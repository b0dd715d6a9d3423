/*
 * Stream and URL helpers. A short-length string is a 2-byte big-endian byte count followed by its
 * UTF-8 bytes; null is written as the count -1 and read back as null.
 */
package com.valtevo.trax.shared.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Offers only static methods; the private constructor keeps it from being instantiated.
 */
public class Util {

    private Util() {
    }

    /** UTF-8 form encoding. */
    public static String urlEncode(String s) {
        try {
            // UTF-8 is a charset every Java platform must support, so the catch should not occur;
            // spaces become '+', and "a b&c" gives "a+b%26c".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void writeShortLenString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeShort(-1);
            return;
        }
        byte[] b = s.getBytes("UTF-8");
        // The check counts bytes, not characters, against a maximum of 32767: 20000 two-byte
        // characters come to 40000 bytes and fail. Nothing is written when it fails.
        if (b.length > Short.MAX_VALUE) throw new IOException("string too long: " + b.length + " bytes");
        out.writeShort(b.length);
        out.write(b);
    }

    public static String readShortLenString(DataInputStream in) throws IOException {
        // The count is read as a signed short, so any negative count, not only -1, comes back as
        // null.
        short len = in.readShort();
        if (len < 0) return null;
        byte[] b = new byte[len];
        // readFully throws EOFException if the stream ends before len bytes arrive.
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    /**
     * These wrappers write and read big-endian values through the Data streams.
     */
    public static void writeShort(DataOutputStream out, short s) throws IOException {
        out.writeShort(s);
    }

    public static short readShort(DataInputStream in) throws IOException {
        return in.readShort();
    }

    public static void writeLong(DataOutputStream out, long l) throws IOException {
        out.writeLong(l);
    }

    public static long readLong(DataInputStream in) throws IOException {
        return in.readLong();
    }
}
