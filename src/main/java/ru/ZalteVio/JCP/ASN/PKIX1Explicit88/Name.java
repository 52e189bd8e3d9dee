/*
 * Decodes a Name CHOICE whose only alternative is RDNSequence: it peeks the tag, rejects anything
 * but a universal constructed SEQUENCE, and then lets RDNSequence read that SEQUENCE itself, so
 * choiceID is 1 after every successful decode.
 */
package ru.ZalteVio.JCP.ASN.PKIX1Explicit88;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1Tag;

import java.io.IOException;

/** Name ::= CHOICE { rdnSequence RDNSequence } */
public class Name extends Asn1Choice {

    public String getElemName() {
        return choiceID == 1 ? "rdnSequence" : "UNDEFINED";
    }

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        Asn1Tag tag = buffer.peekTag();
        if (!tag.equals(Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE)) {
            throw new Asn1InvalidChoiceOptionException(buffer, tag);
        }
        setElement(1, new RDNSequence());
        element.decode(buffer);
    }
}
