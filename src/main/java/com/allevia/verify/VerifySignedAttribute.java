/*
 * Checks the signed attributes of a CMS signature against the signed content and the signer
 * certificate. The message digest is compared with a digest freshly computed from the content
 * stream, and the content type with the expected OID. The optional signing-certificate-v2
 * attribute is checked against the certificate's hash and serial number. Each method returns
 * normally on success and throws MessageException on a mismatch or a missing required attribute.
 * The only state the methods share is the digest helper, so they can be called in any order.
 */
package com.allevia.verify;

import com.allevia.Pkcs11Caller.exception.MessageException;
import com.allevia.digest.DigestManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class VerifySignedAttribute {

    private final DigestManager digestManager = new DigestManager();

    public void validateMessageDigest(AttributeTable signedAttributes, String algOid, InputStream original)
            throws MessageException, NoSuchAlgorithmException, IOException {

        Attribute messageDigestAttribute = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest);
        if (messageDigestAttribute == null) {
            throw new MessageException("Message-digest attribute is not presented.");
        }

        // Only the first value of the attribute is read and any further values are ignored; a
        // value that is not an octet string fails with a ClassCastException instead of a
        // MessageException.
        ASN1OctetString messageDigest = (ASN1OctetString) messageDigestAttribute.getAttrValues()
                .getObjectAt(0);

        byte[] expectedDigestBytes = messageDigest.getOctets();

        // The digest uses the algorithm named by algOid over the content read from original, so
        // the caller must pass the same algorithm the signer used, or even correct content will
        // fail the comparison.
        byte[] actualDigestBytes = digestManager.digest(original, algOid);

        if (!Arrays.equals(expectedDigestBytes, actualDigestBytes)) {
            throw new MessageException("Verification of message-digest attribute failed.");
        }
    }

    public void validateContentType(AttributeTable signedAttributes, String eContentType) throws MessageException {
        Attribute contentType = signedAttributes.get(PKCSObjectIdentifiers.pkcs_9_at_contentType);
        if (contentType == null) {
            throw new MessageException("Content-type attribute is not presented.");
        }
        // As with the message digest, only the first value is checked, and the comparison is on
        // dotted OID strings, so "1.2.840.113549.1.7.1" must equal eContentType exactly.
        String contentTypeOId = ((ASN1ObjectIdentifier)(contentType.getAttrValues()
                .getObjectAt(0))).getId();

        if (!contentTypeOId.equals(eContentType)) {
            throw new MessageException("Content-type attribute OID is not equal to eContentType OID.");
        }
    }

    public void validateSigningCertificate(AttributeTable signedAttributes, X509Certificate certificate)
        throws MessageException, CertificateEncodingException, NoSuchAlgorithmException, IOException {

        BigInteger actualSerialNumber = certificate.getSerialNumber();

        Attribute signingCertificate = signedAttributes.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2);

        // A missing signing-certificate-v2 attribute is accepted silently, so only a present one
        // can cause a failure.
        if (signingCertificate != null) {
            ASN1Set certs = signingCertificate.getAttrValues();
            SigningCertificateV2 scv2;
            // Each attribute value is parsed on its own, and every entry in every value must
            // match, not just the first one.
            for (int i = 0; i < certs.size(); i++) {
                scv2 = SigningCertificateV2.getInstance(certs.getObjectAt(i));
                ESSCertIDv2[] essCerts = scv2.getCerts();

                if (essCerts.length == 0) {
                    throw new MessageException("SigningCertificate contains no certificates.");
                }

                byte[] principalDigest;
                for (ESSCertIDv2 essCertIDv2: essCerts) {
                    // Every ESSCertIDv2 must match the certificate hash and, when it gives an
                    // issuerSerial (optional), its serial number
                    principalDigest = digestManager.digest(certificate.getEncoded(),
                            essCertIDv2.getHashAlgorithm().getAlgorithm().getId());

                    // The hash is recomputed for each entry with that entry's own algorithm, so
                    // entries may name different hash algorithms and still match the same
                    // certificate.
                    if (!Arrays.equals(essCertIDv2.getCertHash(), principalDigest)) {
                        throw new MessageException("SigningCertificate hash doesn't match expected certificate");
                    }

                    // An entry without an issuer serial has already passed the hash check, so it
                    // needs no further checking.
                    if (essCertIDv2.getIssuerSerial() == null) {
                        continue;
                    }
                    BigInteger expectedSerialNumber = essCertIDv2.getIssuerSerial().getSerial().getValue();

                    // The serial number is compared by numeric value only; the issuer name inside
                    // the issuer serial is not checked.
                    if (!Objects.equals(expectedSerialNumber, actualSerialNumber)) {
                        throw new MessageException("SigningCertificate serialNumber doesn't match expected certificate");
                    }
                }
            }
        }
    }
}
