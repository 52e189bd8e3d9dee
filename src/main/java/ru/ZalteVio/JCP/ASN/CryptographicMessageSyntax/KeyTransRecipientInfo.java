/*
 * Decodes the key-transport form of a recipient: version, the recipient identifier CHOICE, the
 * key-encryption algorithm kept as an undecoded open type, and the encrypted key as an OCTET
 * STRING, each read with its own tag in that fixed order before the sequence's end is checked.
 * RecipientInfo builds it when a recipient's tag is a universal SEQUENCE.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BigInteger;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1OctetString;
import com.solnero.asn1j.runtime.Asn1OpenType;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

/**
 * KeyTransRecipientInfo ::= SEQUENCE { version, rid RecipientIdentifier,
 * keyEncryptionAlgorithm (kept as an open type), encryptedKey OCTET STRING }
 */
public class KeyTransRecipientInfo extends Asn1Type {

    public Asn1BigInteger version;
    public RecipientIdentifier rid;
    public Asn1OpenType keyEncryptionAlgorithm;
    public Asn1OctetString encryptedKey;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int end = buffer.end(buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE));
        version = new Asn1BigInteger();
        version.decode(buffer);
        rid = new RecipientIdentifier();
        // rid picks its own alternative from the next tag, so no tag is checked here.
        rid.decode(buffer);
        keyEncryptionAlgorithm = new Asn1OpenType();
        keyEncryptionAlgorithm.decode(buffer);
        encryptedKey = new Asn1OctetString();
        encryptedKey.decode(buffer);
        buffer.expectEnd(end);
    }
}
