/*
 * Decodes a BER ContentInfo: the outer SEQUENCE, its content-type OID, then, if bytes remain
 * before the sequence's end, the [0] wrapper and the content inside it. The OID's text picks the
 * content's class, so an enveloped-data content is parsed field by field while any other content
 * is kept whole as an open type.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1ObjectIdentifier;
import com.solnero.asn1j.runtime.Asn1OpenType;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }.
 * The content of id-envelopedData is decoded to EnvelopedData, any other kept as an open type.
 */
public class ContentInfo extends Asn1Type {

    public Asn1ObjectIdentifier contentType;
    public Asn1Type content;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int end = buffer.end(buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE));
        contentType = new Asn1ObjectIdentifier();
        contentType.decode(buffer);
        // Reset so that decoding into a reused instance leaves null when the optional content is
        // absent.
        content = null;
        if (buffer.more(end)) {
            int contentEnd = buffer.end(buffer.matchTag(true, 0, Asn1Tag.CTXT, Asn1Tag.CONS, 0));
            // Matches the OID by its exact text, so the lookup depends on Asn1ObjectIdentifier
            // printing with these braces and spaces.
            content = "{ 1 2 840 113549 1 7 3 }".equals(contentType.toString())
                    ? new EnvelopedData() : new Asn1OpenType();
            content.decode(buffer);
            // The content is checked against the end of its [0] wrapper first, then the sequence
            // against its own end.
            buffer.expectEnd(contentEnd);
        }
        buffer.expectEnd(end);
    }
}
