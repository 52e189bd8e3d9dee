/*
 * Decodes the SET OF recipients through decodeList, which is given SET as the tag and
 * RecipientInfo::new as the element factory, and stores the results as an array.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

/** RecipientInfos ::= SET OF RecipientInfo */
public class RecipientInfos extends Asn1Type {

    public RecipientInfo[] elements;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        elements = buffer.decodeList(explicit, implicitLength, SET, RecipientInfo::new)
                .toArray(new RecipientInfo[0]);
    }
}
