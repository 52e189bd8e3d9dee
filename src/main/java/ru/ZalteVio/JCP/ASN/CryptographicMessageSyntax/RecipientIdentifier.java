/*
 * Decodes the recipient identifier CHOICE by reading the next tag and length, then either
 * rewinding so IssuerAndSerialNumber reads its own SEQUENCE header, or decoding the primitive [0]
 * contents as an OCTET STRING using the length already read. choiceID 1 or 2 records which form
 * was found, and getElemName names it.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1OctetString;
import com.solnero.asn1j.runtime.Asn1Tag;

import java.io.IOException;

/**
 * RecipientIdentifier ::= CHOICE { issuerAndSerialNumber IssuerAndSerialNumber,
 * subjectKeyIdentifier [0] IMPLICIT OCTET STRING }
 */
public class RecipientIdentifier extends Asn1Choice {

    public String getElemName() {
        return choiceID == 1 ? "issuerAndSerialNumber" : choiceID == 2 ? "subjectKeyIdentifier" : "UNDEFINED";
    }

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        Asn1Tag tag = new Asn1Tag();
        // The mark lets the SEQUENCE branch rewind to the tag after decodeTagAndLength has
        // consumed the header.
        buffer.mark(8);
        int len = buffer.decodeTagAndLength(tag);
        if (tag.equals(Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE)) {
            buffer.reset();
            setElement(1, new IssuerAndSerialNumber());
            element.decode(buffer);
        } else if (tag.equals(Asn1Tag.CTXT, Asn1Tag.PRIM, 0)) {
            setElement(2, new Asn1OctetString());
            // explicit false: the [0] tag stands in place of the OCTET STRING tag, so only the len
            // content bytes remain to be read.
            element.decode(buffer, false, len);
        } else {
            throw new Asn1InvalidChoiceOptionException(buffer, tag);
        }
    }
}
