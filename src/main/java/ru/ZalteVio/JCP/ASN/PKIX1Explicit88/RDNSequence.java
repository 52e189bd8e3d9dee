/*
 * Decodes a SEQUENCE OF relative distinguished names through decodeList, given SEQUENCE as the tag
 * and RelativeDistinguishedName::new as the element factory, and stores the results as an array.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

/** RDNSequence ::= SEQUENCE OF RelativeDistinguishedName */
public class RDNSequence extends Asn1Type {

    public RelativeDistinguishedName[] elements;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        elements = buffer.decodeList(explicit, implicitLength, SEQUENCE, RelativeDistinguishedName::new)
                .toArray(new RelativeDistinguishedName[0]);
    }
}
