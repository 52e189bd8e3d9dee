package com.solnero.asn1j.runtime;

import java.io.IOException;

/** Base of every ASN.1 value. Decoding with explicit true reads the value's own tag and length. */
public abstract class Asn1Type {

    public static final int INTEGER = 2;
    public static final int OCTET_STRING = 4;
    public static final int OBJECT_IDENTIFIER = 6;
    public static final int UTF8_STRING = 12;
    public static final int SEQUENCE = 16;
    public static final int SET = 17;
    public static final int NUMERIC_STRING = 18;
    public static final int PRINTABLE_STRING = 19;
    public static final int T61_STRING = 20;
    public static final int IA5_STRING = 22;
    public static final int UNIVERSAL_STRING = 28;
    public static final int BMP_STRING = 30;

    /** With explicit false the tag was read by the caller and implicitLength (-1: indefinite) applies. */
    public abstract void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException;

    public void decode(Asn1BerDecodeBuffer buffer) throws Asn1Exception, IOException {
        decode(buffer, true, 0);
    }

    /** Answers the number of bytes written; types that are only ever decoded refuse. */
    public int encode(Asn1BerEncodeBuffer buffer, boolean explicit) throws Asn1Exception {
        throw new Asn1Exception(getClass().getSimpleName() + " is decoded only");
    }
}
