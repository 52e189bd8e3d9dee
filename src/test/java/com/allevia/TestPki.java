/*
 * Builds test key pairs, certificates, PKCS#12 files, CRLs, PKCS#10 requests, PEM and Base64 text,
 * and TLS server contexts with BouncyCastle. The static block registers BouncyCastle as provider
 * "BC" when it is absent. The public certificate builders all end in the eight-argument
 * certificate method, which sets subject, issuer, a random serial, validity, basic constraints,
 * key usage and an optional AIA extension. Signatures on certificates, CRLs and requests all go
 * through signer: ECDSA with SHA-256 for EC keys, otherwise the GOST 2012 algorithm of the key's
 * size.
 */
package com.allevia;

import com.facebook.react.bridge.JavaOnlyArray;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/** Test keys, certificates, PFX, CRLs and requests, made with BouncyCastle (GOST R 34.10-2012 256 unless said). */
public final class TestPki {
    /**
     * One day in milliseconds, used to back-date notBefore, for the default year of validity and
     * for the CRL's next update.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Shared source of the random bits for certificate serial numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // Registers BC only when absent, so loading this class after another test has added the
        // provider keeps the one already there.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private TestPki() {
    }

    /** A new GOST R 34.10-2012 256-bit key pair. */
    public static KeyPair gostKeyPair() throws Exception {
        return gostKeyPair(256);
    }

    /** A new GOST R 34.10-2012 key pair of 256 or 512 bits (paramSetA). */
    public static KeyPair gostKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        // The curve name is built from bits, so only sizes with a matching TC26 paramSetA work;
        // 256 gives Tc26-Gost-3410-12-256-paramSetA.
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-" + bits + "-paramSetA"));
        return generator.generateKeyPair();
    }

    /** A new EC P-256 key pair (for TLS, which GOST keys don't serve here). */
    public static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A self-signed CA certificate "CN=cn" for the key pair. */
    public static X509Certificate selfSigned(String cn, KeyPair keys) throws Exception {
        // Subject and issuer are the same name, and the key signs its own certificate, which is
        // marked as a CA.
        return certificate(new X500Name("CN=" + cn), keys.getPublic(), new X500Name("CN=" + cn), keys.getPrivate(), true, null);
    }

    /** A certificate "CN=cn" for key, signed by issuer with issuerKey; a CA if isCa; caIssuersUrl (AIA) may be null. */
    public static X509Certificate issue(String cn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
                                        boolean isCa, String caIssuersUrl) throws Exception {
        // The issuer name is taken from the issuer certificate's subject, so the new certificate
        // links to it by name.
        return certificate(new X500Name("CN=" + cn), key, new JcaX509CertificateHolder(issuer).getSubject(), issuerKey, isCa, caIssuersUrl);
    }

    /** An end-entity certificate "CN=cn" for key, signed by issuer, with the given KeyUsage bits, valid until notAfter. */
    public static X509Certificate issue(String cn, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
                                        int keyUsage, Date notAfter) throws Exception {
        // This overload always makes an end-entity certificate without AIA, with the caller's key
        // usage and end date.
        return certificate(new X500Name("CN=" + cn), key, new JcaX509CertificateHolder(issuer).getSubject(), issuerKey, false, null,
                keyUsage, notAfter);
    }

    /** A PKCS#12 (PFX) holding key and chain under alias, protected with password. */
    public static byte[] pfx(String alias, PrivateKey key, String password, Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        // The key entry is given no password of its own; the password passed to store on the next
        // lines protects the written file.
        store.setKeyEntry(alias, key, null, chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** A CRL of issuer, signed with issuerKey, revoking the given serial numbers. */
    public static X509CRL crl(X509Certificate issuer, PrivateKey issuerKey, BigInteger... revoked) throws Exception {
        // thisUpdate and every revocation date are now; nextUpdate is one day later.
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuer).getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (BigInteger serial : revoked) {
            // Every revoked serial is given the reason keyCompromise.
            builder.addCRLEntry(serial, now, CRLReason.keyCompromise);
        }
        return new JcaX509CRLConverter().setProvider("BC").getCRL(builder.build(signer(issuerKey)));
    }

    /** A PKCS#10 request for the key pair with subject dn (e.g. "CN=Name,O=Org"). */
    public static PKCS10CertificationRequest request(String dn, KeyPair keys) throws Exception {
        return new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), keys.getPublic()).build(signer(keys.getPrivate()));
    }

    /** PEM text of a certificate, CRL, request or key. */
    public static String pem(Object object) throws Exception {
        StringWriter text = new StringWriter();
        // Closing the writer flushes the PEM into the StringWriter before its text is read.
        try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
            writer.writeObject(object);
        }
        return text.toString();
    }

    /** Base64 of DER bytes, on one line. */
    public static String base64(byte[] der) {
        // Basic encoder, so the text has no line breaks, unlike PEM.
        return Base64.getEncoder().encodeToString(der);
    }

    /** An array of the certificates' base64, as JavaScript passes them. */
    public static JavaOnlyArray certs(X509Certificate... certificates) throws Exception {
        JavaOnlyArray array = new JavaOnlyArray();
        for (X509Certificate certificate : certificates) {
            array.pushString(base64(certificate.getEncoded()));
        }
        return array;
    }

    /**
     * A TLS server context presenting key and chain, e.g. an ecKeyPair with its certificate; it trusts
     * trustAnchor alone if given, else the platform's roots.
     */
    public static SSLContext serverContext(PrivateKey key, X509Certificate trustAnchor, Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        // The key entry and the key manager factory both use the empty password new char[0], so
        // factory.init can recover the key.
        store.setKeyEntry("server", key, new char[0], chain);
        // A null trust array makes SSLContext.init fall back to the platform's default trust
        // managers.
        TrustManager[] trust = null;
        if (trustAnchor != null) {
            // The anchor is stored as a certificate entry beside the server key, and the trust
            // managers are built from that same store.
            store.setCertificateEntry("ca", trustAnchor);
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(store);
            trust = trustFactory.getTrustManagers();
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), trust, null);
        return context;
    }

    private static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
                                               boolean isCa, String caIssuersUrl) throws Exception {
        // Defaults: a CA gets keyCertSign, cRLSign and digitalSignature; an end entity gets
        // digitalSignature, keyEncipherment and keyAgreement. Both are valid for a year from now.
        return certificate(subject, key, issuer, issuerKey, isCa, caIssuersUrl, isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature
                : KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement, new Date(System.currentTimeMillis() + 365 * DAY));
    }

    private static X509Certificate certificate(X500Name subject, PublicKey key, X500Name issuer, PrivateKey issuerKey,
                                               boolean isCa, String caIssuersUrl, int keyUsage, Date notAfter) throws Exception {
        long now = System.currentTimeMillis();
        // setBit(63) makes the 64-bit random serial positive and exactly 64 bits long. notBefore
        // is a day before the earlier of now and notAfter, so a past notAfter still follows
        // notBefore; a notAfter one hour ago gives a notBefore 25 hours ago.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM).setBit(63),
                new Date(Math.min(now, notAfter.getTime()) - DAY), notAfter, subject, key);
        // Basic constraints and key usage are marked critical; the AIA extension is not.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        if (caIssuersUrl != null) {
            builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl)));
        }
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer(issuerKey)));
    }

    private static ContentSigner signer(PrivateKey key) throws Exception {
        // Keys that are not EC are cast to ECKey. A group order longer than 256 bits selects the
        // 512 algorithm, so a 512-bit GOST key signs with -2012-512 and a 256-bit key with
        // -2012-256.
        String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA"
                : "GOST3411WITHECGOST3410-2012-" + (((ECKey) key).getParams().getOrder().bitLength() > 256 ? 512 : 256);
        return new JcaContentSignerBuilder(algorithm).setProvider("BC").build(key);
    }
}
