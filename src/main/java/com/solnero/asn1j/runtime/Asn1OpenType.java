package com.solnero.asn1j.runtime;

import java.io.IOException;

/** A value kept as it comes: value is its whole encoding, tag and length included. */
public class Asn1OpenType extends Asn1Type {

    public byte[] value;

    /** Always reads the element's own tag and length, whatever explicit says. */
    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        value = buffer.readElement();
    }
}
