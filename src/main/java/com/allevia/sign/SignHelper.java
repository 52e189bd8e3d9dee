/*
 * Derives the signing inputs from a certificate: a key pair, the OID of the public-key algorithm,
 * the digest OID that matches it, and a Bouncy Castle store of the chain. getDigestOID and
 * getDigestAlgorithm both go through getEncryptionAlgorithm, so the digest choice depends only on
 * the algorithm OID inside the public key.
 */
package com.allevia.sign;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

/** Keys and algorithms of a signing certificate. */
public class SignHelper {

    /**
     * The cast throws ClassCastException when privateKey is not a PrivateKey. The public half
     * comes from the certificate, so the pair belongs together only if the key is that
     * certificate's own.
     */
    public KeyPair getKeyPair(Certificate certificate, Key privateKey) {
        return new KeyPair(certificate.getPublicKey(), (PrivateKey) privateKey);
    }

    /**
     * The digest for the certificate's key: GOST R 34.11-2012 256/512 for GOST R 34.10-2012
     * 256/512 keys, GOST R 34.11-94 for GOST R 34.10-2001 keys, SHA-256 for any other.
     */
    public String getDigestOID(Certificate certificate) {
        // Compares OID strings. For example, a key OID equal to id_tc26_gost_3410_12_512 gives the
        // 512-bit GOST R 34.11-2012 digest, while an RSA or EC key falls through to SHA-256.
        String keyOid = getEncryptionAlgorithm(certificate);
        if (RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256.getId().equals(keyOid)) {
            return RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256.getId();
        }
        if (RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512.getId().equals(keyOid)) {
            return RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512.getId();
        }
        if (CryptoProObjectIdentifiers.gostR3410_2001.getId().equals(keyOid)) {
            return CryptoProObjectIdentifiers.gostR3411.getId();
        }
        return NISTObjectIdentifiers.id_sha256.getId();
    }

    /**
     * Gives the same dotted OID string as getDigestOID, not an algorithm name.
     */
    public String getDigestAlgorithm(Certificate certificate) {
        return getDigestOID(certificate);
    }

    /** The OID of the certificate's public-key algorithm. */
    public String getEncryptionAlgorithm(Certificate certificate) {
        // Parses the DER SubjectPublicKeyInfo of the key and takes the OID of its
        // AlgorithmIdentifier, so any key parameters play no part.
        return SubjectPublicKeyInfo.getInstance(certificate.getPublicKey().getEncoded())
                .getAlgorithm().getAlgorithm().getId();
    }

    public CollectionStore<X509CertificateHolder> getCollectionStore(List<Certificate> chain)
            throws CertificateEncodingException {
        List<X509CertificateHolder> holders = new ArrayList<>();
        for (Certificate certificate : chain) {
            // Each entry must be an X509Certificate or the cast throws. An empty chain gives an
            // empty store.
            holders.add(new JcaX509CertificateHolder((X509Certificate) certificate));
        }
        return new CollectionStore<>(holders);
    }
}
