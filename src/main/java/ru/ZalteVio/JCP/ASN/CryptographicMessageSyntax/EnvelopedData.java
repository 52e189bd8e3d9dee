/*
 * Decodes a BER EnvelopedData in field order: version, an optional [0] originatorInfo recognised
 * by peeking its tag, the recipient set decoded in full, the encrypted content kept as an open
 * type, and whatever still lies before the sequence's end taken as unprotectedAttrs. Only
 * recipientInfos is given structure; every other part stays an undecoded open type.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BigInteger;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1OpenType;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

/**
 * EnvelopedData ::= SEQUENCE { version, originatorInfo [0] IMPLICIT OPTIONAL, recipientInfos,
 * encryptedContentInfo, unprotectedAttrs [1] IMPLICIT OPTIONAL }. Only the recipients are
 * decoded; the other parts are kept as open types.
 */
public class EnvelopedData extends Asn1Type {

    public Asn1BigInteger version;
    public Asn1OpenType originatorInfo;
    public RecipientInfos recipientInfos;
    public Asn1OpenType encryptedContentInfo;
    public Asn1OpenType unprotectedAttrs;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int end = buffer.end(buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE));
        version = new Asn1BigInteger();
        version.decode(buffer);
        // Cleared first so that re-decoding into the same object leaves null for an absent
        // optional field.
        originatorInfo = null;
        // A constructed context tag 0 after version marks originatorInfo; any other tag is left
        // for recipientInfos to read.
        if (buffer.peekTag().equals(Asn1Tag.CTXT, Asn1Tag.CONS, 0)) {
            originatorInfo = new Asn1OpenType();
            originatorInfo.decode(buffer);
        }
        recipientInfos = new RecipientInfos();
        recipientInfos.decode(buffer);
        encryptedContentInfo = new Asn1OpenType();
        encryptedContentInfo.decode(buffer);
        unprotectedAttrs = null;
        // Any element left before the end is taken as unprotectedAttrs without checking that its
        // tag is [1].
        if (buffer.more(end)) {
            unprotectedAttrs = new Asn1OpenType();
            unprotectedAttrs.decode(buffer);
        }
        buffer.expectEnd(end);
    }
}
