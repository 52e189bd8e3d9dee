package com.solnero.asn1j.runtime;

import java.util.Arrays;

/**
 * BER output, written from the end backwards: an element writes its contents first and then puts
 * its tag and length in front of them.
 */
public class Asn1BerEncodeBuffer {

    private byte[] data = new byte[256];
    private int start = data.length;

    /** Puts bytes in front of what is written; answers their number. */
    public int copy(byte[] bytes) {
        ensure(bytes.length);
        start -= bytes.length;
        System.arraycopy(bytes, 0, data, start, bytes.length);
        return bytes.length;
    }

    /** Puts a tag and a definite length in front; answers the number of bytes they take. */
    public int encodeTagAndLength(short tagClass, short form, int id, int length) {
        int before = start;
        put(length);
        if (length > 0x7F) {
            int n = 1;
            for (int l = length >>> 8; l != 0; l >>>= 8) {
                put(l);
                n++;
            }
            put(0x80 | n);
        }
        if (id < 0x1F) {
            put(tagClass | form | id);
        } else {
            put(id & 0x7F);
            for (int i = id >>> 7; i != 0; i >>>= 7) put(0x80 | i & 0x7F);
            put(tagClass | form | 0x1F);
        }
        return before - start;
    }

    public byte[] getMsgCopy() {
        return Arrays.copyOfRange(data, start, data.length);
    }

    private void put(int b) {
        ensure(1);
        data[--start] = (byte) b;
    }

    private void ensure(int n) {
        if (start >= n) return;
        int used = data.length - start;
        byte[] bigger = new byte[Math.max(data.length * 2, used + n)];
        System.arraycopy(data, start, bigger, bigger.length - used, used);
        start = bigger.length - used;
        data = bigger;
    }
}
