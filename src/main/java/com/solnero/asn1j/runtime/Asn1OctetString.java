/*
 * Decodes an OCTET STRING, joining the segments of a constructed encoding into one byte array.
 */
package com.solnero.asn1j.runtime;

import java.io.IOException;

/** OCTET STRING, primitive or constructed. */
public class Asn1OctetString extends Asn1Type {

    public byte[] value;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        value = buffer.decodeContents(explicit, implicitLength, OCTET_STRING);
    }
}
