/*
 * Decodes an INTEGER of any length into a BigInteger; it has no encode.
 */
package com.solnero.asn1j.runtime;

import java.io.IOException;
import java.math.BigInteger;

/** INTEGER of any size. */
public class Asn1BigInteger extends Asn1Type {

    public BigInteger value;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int len = buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.PRIM, INTEGER);
        // BigInteger rejects a zero-length array, so empty contents are refused here first.
        if (len == 0) throw new Asn1Exception("empty integer");
        // The contents are big-endian two's complement; for example, bytes FF 01 give -255.
        value = new BigInteger(buffer.read(len));
    }
}
