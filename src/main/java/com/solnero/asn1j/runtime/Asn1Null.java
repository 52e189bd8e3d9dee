package com.solnero.asn1j.runtime;

import java.io.IOException;

/** NULL. */
public class Asn1Null extends Asn1Type {

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        if (buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.PRIM, NULL) != 0) {
            throw new Asn1Exception("NULL with contents");
        }
    }
}
