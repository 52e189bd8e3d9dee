/*
 * Decodes a SET OF AttributeTypeAndValue through decodeList, passing SET as the universal tag and
 * AttributeTypeAndValue::new as the element factory, and stores the decoded attributes as an
 * array.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

/** RelativeDistinguishedName ::= SET OF AttributeTypeAndValue */
public class RelativeDistinguishedName extends Asn1Type {

    public AttributeTypeAndValue[] elements;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        elements = buffer.decodeList(explicit, implicitLength, SET, AttributeTypeAndValue::new)
                .toArray(new AttributeTypeAndValue[0]);
    }
}
