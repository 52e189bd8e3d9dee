/*
 * Decodes the SEQUENCE that names a certificate by issuer and serial number: first the issuer Name
 * through its CHOICE decoder, then the serial number as an Asn1BigInteger, and finally the end of
 * the sequence is checked.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BigInteger;
import com.solnero.asn1j.runtime.Asn1Exception;
import com.solnero.asn1j.runtime.Asn1Tag;
import com.solnero.asn1j.runtime.Asn1Type;

import java.io.IOException;

import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.Name;

/** IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber } */
public class IssuerAndSerialNumber extends Asn1Type {

    public Name issuer;
    public Asn1BigInteger serialNumber;

    public void decode(Asn1BerDecodeBuffer buffer, boolean explicit, int implicitLength)
            throws Asn1Exception, IOException {
        int end = buffer.end(buffer.matchTag(explicit, implicitLength, Asn1Tag.UNIV, Asn1Tag.CONS, SEQUENCE));
        // Name peeks the next tag itself and refuses anything but a universal SEQUENCE.
        issuer = new Name();
        issuer.decode(buffer);
        serialNumber = new Asn1BigInteger();
        serialNumber.decode(buffer);
        buffer.expectEnd(end);
    }
}
