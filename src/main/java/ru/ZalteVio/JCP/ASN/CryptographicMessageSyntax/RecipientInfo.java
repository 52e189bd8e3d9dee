/*
 * Decodes one recipient CHOICE by peeking the next tag: a universal SEQUENCE is the key-transport
 * form, a constructed context tag 1 to 4 is kept as an open type, and any other tag is rejected.
 * The choice number is the tag number plus one, so getElemName indexes NAMES at choiceID minus
 * one.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Choice;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1OpenType;
import com.solnero.asn1j.runtime.Asn1Tag;

import java.io.IOException;

/**
 * RecipientInfo ::= CHOICE { ktri KeyTransRecipientInfo, kari [1], kekri [2], pwri [3], ori [4] }.
 * 1 is decoded to KeyTransRecipientInfo; 2 to 5 are kept as open types.
 */
public class RecipientInfo extends Asn1Choice {

    private static final String[] NAMES = {"ktri", "kari", "kekri", "pwri", "ori"};

    public String getElemName() {
        return choiceID >= 1 && choiceID <= 5 ? NAMES[choiceID - 1] : "UNDEFINED";
    }

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        Asn1Tag tag = buffer.peekTag();
        if (tag.equals(Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE)) {
            setElement(1, new KeyTransRecipientInfo());
        } else if (tag.tagClass == Asn1Tag.CTXT && tag.form == Asn1Tag.CONS && tag.id >= 1 && tag.id <= 4) {
            // Example: a constructed [3] gives choiceID 4, which getElemName reports as pwri.
            setElement(tag.id + 1, new Asn1OpenType());
        } else {
            throw new Asn1InvalidChoiceOptionException(buffer, tag);
        }
        // The tag was only peeked, so the element reads its own tag here.
        element.decode(buffer);
    }
}
