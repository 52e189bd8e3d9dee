/*
 * Wraps one PKCS#11 token for the JS side. The constructor reads its info and opens the single
 * session every later call uses, readCerts caches its certificates by id, and sign and decrypt run
 * the private-key step on the device while BouncyCastle builds or parses the CMS around it. login
 * must come before sign and decrypt, and readCerts before any lookup by alias. The methods that
 * touch the session or the cache are synchronized on the token, so calls from different threads
 * never interleave on the session.
 */
package com.allevia.Pkcs11Caller;

import com.allevia.Pkcs11Caller.signature.Signature;
import com.allevia.digest.DigestManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST28147Parameters;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.spec.GOST28147ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.InputDecryptor;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;

/**
 * A token present in a slot, with one session open on it. Its id is its serial number; its
 * certificates are keyed by Certificate.id(), the alias the JS side passes back.
 */
public class Token {

    /** The store name the token's certificates get. */
    private static final String MODULE_PATH = "rtpkcs11ecp";
    /**
     * One provider instance is handed straight to Cipher.getInstance, so the GOST cipher comes
     * from BouncyCastle without registering it in Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private final String mId;
    private final String mLabel;
    private final String mModel;
    private final String mSerialNumber;
    private final Pkcs11Session mSession;
    /**
     * Empty until readCerts runs, so getCertificate then returns null, sign throws for every alias
     * and decrypt returns an empty array.
     */
    private Map<String, Certificate> mCertificates = Collections.emptyMap();
    /**
     * True only after a login on mSession has returned; login uses it to log out before logging in
     * again.
     */
    private boolean mLoggedIn;

    Token(Pkcs11Slot slot) {
        // Any exception from the token passes out of the constructor; TokenManager catches a
        // RuntimeException here and reports onTokenAddingFailed.
        Pkcs11TokenInfo info = slot.getToken().getTokenInfo();
        // PKCS#11 token info fields are fixed-width and blank-padded, so trim strips the padding
        // before the values are shown or compared.
        mLabel = info.getLabel().trim();
        mModel = info.getModel().trim();
        mSerialNumber = info.getSerialNumber().trim();
        mId = mSerialNumber;
        mSession = slot.getToken().openSession(true);
    }

    public String getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getModel() {
        return mModel;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /** Checks the PIN on the token: a user already logged in is logged out first. */
    public synchronized void login(String pin) {
        if (mLoggedIn) {
            // The flag is cleared before logout, so a logout that throws leaves the token marked
            // as logged out; a login that throws leaves it false too.
            mLoggedIn = false;
            mSession.logout();
        }
        mSession.login(pin);
        mLoggedIn = true;
    }

    /** Reads the token's X.509 certificates anew. */
    public synchronized void readCerts() throws IOException, NoSuchAlgorithmException {
        // LinkedHashMap keeps the order the token returns its objects in; a second certificate
        // with the same id replaces the first but keeps its place.
        Map<String, Certificate> certificates = new LinkedHashMap<>();
        for (Pkcs11X509PublicKeyCertificateObject object
                : mSession.getObjectManager().findObjectsAtOnce(Pkcs11X509PublicKeyCertificateObject.class)) {
            Certificate certificate = new Certificate(object, mSession, MODULE_PATH, mId);
            certificates.put(certificate.id(), certificate);
        }
        // The new map is installed only after all certificates were read, so a failure midway
        // leaves the earlier cache in place.
        mCertificates = certificates;
    }

    /** The certificate with that id, or null. */
    public synchronized Certificate getCertificate(String alias) {
        return mCertificates.get(alias);
    }

    public synchronized Collection<Certificate> getCertificates() {
        // A view of the map current at the call; a later readCerts installs a new map and does not
        // change this collection.
        return mCertificates.values();
    }

    /**
     * A CAdES-BES SignedData (DER) over the file at path, signed on the device with the key of the
     * certificate alias: signing time, content type, message digest, signing-certificate-v2 (and
     * BouncyCastle's algorithm protection) signed, the certificate included, the content left out
     * when detached.
     */
    public synchronized byte[] sign(String alias, String path, Boolean detached) throws Exception {
        X509CertificateHolder certificate = certificateHolder(alias);
        GostKeyPair keyPair = new GostKeyPair(mSession, certificate);
        Pkcs11GostPrivateKeyObject key = privateKey(keyPair);
        // The key size picks the digest and signature OIDs; e.g. GOSTR3410_2012_256 gives the
        // 256-bit GOST R 34.11-2012 digest of 32 bytes and the 256-bit device mechanism.
        Signature.Type type = keyPair.getKeyType();
        Signature signature = new Signature(type, mSession);
        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(type.digestOid);
        BcDigestCalculatorProvider digests = new BcDigestCalculatorProvider();
        // BouncyCastle writes the DER-encoded signed attributes into getOutputStream and then
        // calls getSignature; a new signer and buffer are built on every sign call, so no earlier
        // attribute bytes linger.
        ContentSigner signer = new ContentSigner() {
            private final ByteArrayOutputStream mSignedAttributes = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(type.signatureOid);
            }

            @Override
            public OutputStream getOutputStream() {
                return mSignedAttributes;
            }

            @Override
            public byte[] getSignature() {
                try {
                    // The digest is computed in software over the collected attribute bytes, and
                    // only that digest goes to the device.
                    return signature.sign(new DigestManager().digest(mSignedAttributes.toByteArray(), type.digestOid.getId()), key);
                } catch (Exception e) {
                    // getSignature cannot throw a checked exception, so device failures are
                    // wrapped in BouncyCastle's runtime operator exception.
                    throw new RuntimeOperatorException("Signing on the token failed: " + e.getMessage(), e);
                }
            }
        };
        // ESSCertIDv2 binds the signer certificate: the digest of its DER encoding under the key's
        // digest algorithm, plus its issuer and serial number.
        Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(new ESSCertIDv2(digestAlgorithm,
                        new DigestManager().digest(certificate.getEncoded(), type.digestOid.getId()),
                        new IssuerSerial(certificate.getIssuer(), certificate.getSerialNumber())))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // Building with the certificate holder names the signer by issuer and serial number;
        // BcDigestCalculatorProvider computes the message digest attribute over the file content.
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests)
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signingCertificate)))
                .build(signer, certificate));
        // Puts the signer certificate into the SignedData certificates set, so a verifier needs no
        // separate copy.
        generator.addCertificate(certificate);
        // Only Boolean.TRUE detaches: false or null makes encapsulate true and embeds the file's
        // bytes, which are read from path while generate runs.
        return generator.generate(new CMSProcessableFile(new File(path)), !Boolean.TRUE.equals(detached))
                .getEncoded(ASN1Encoding.DER);
    }

    /**
     * The content of a CMS EnvelopedData for one of the token's certificates: the content key is
     * unwrapped on the device (GOST key transport), the content decrypted with GOST 28147-89 CFB.
     * Empty when no certificate of the token is a recipient.
     */
    public synchronized byte[] decrypt(byte[] data) throws Exception {
        CMSEnvelopedData message = new CMSEnvelopedData(data);
        // Certificates are tried in readCerts order, matched by issuer and serial number, and the
        // first one that is a recipient is used.
        for (Certificate certificate : mCertificates.values()) {
            X509CertificateHolder holder = certificate.getCertificateHolder();
            RecipientInformation recipient = message.getRecipientInfos().get(
                    new KeyTransRecipientId(holder.getIssuer(), holder.getSerialNumber()));
            if (recipient != null) {
                Pkcs11GostPrivateKeyObject key = privateKey(new GostKeyPair(mSession, holder));
                // BouncyCastle passes the wrapped content key to this lambda; the device unwraps
                // it with GOST R 34.10 key wrap under the private key, and the unwrapped bytes key
                // the content cipher.
                return recipient.getContent((KeyTransRecipient) (keyAlgorithm, contentAlgorithm, encryptedKey) ->
                        contentDecryptor(contentAlgorithm, mSession.getDecryptionManager().decryptAtOnce(encryptedKey,
                                Pkcs11Mechanism.make(Pkcs11Constants.CKM_GOSTR3410_KEY_WRAP), key)));
            }
        }
        return new byte[0];
    }

    private X509CertificateHolder certificateHolder(String alias) {
        Certificate certificate = mCertificates.get(alias);
        if (certificate == null) {
            throw new IllegalArgumentException("No certificate " + alias + " on token " + mId);
        }
        return certificate.getCertificateHolder();
    }

    /** The key pair's private key, found only when the user is logged in. */
    private Pkcs11GostPrivateKeyObject privateKey(GostKeyPair keyPair) throws Exception {
        Pkcs11GostPrivateKeyObject key = keyPair.getPrivateKey(mSession);
        if (key == null) {
            throw new IllegalStateException("No private key for the certificate on token " + mId + " (not logged in?)");
        }
        return key;
    }

    /** Decrypts the content with the content key: GOST 28147-89 CFB (CryptoPro key meshing) only. */
    private static RecipientOperator contentDecryptor(AlgorithmIdentifier algorithm, byte[] contentKey)
            throws CMSException {
        // Any other content cipher OID is refused before a key or cipher is set up.
        if (!CryptoProObjectIdentifiers.gostR28147_gcfb.equals(algorithm.getAlgorithm())) {
            throw new CMSException("Unsupported content cipher " + algorithm.getAlgorithm());
        }
        try {
            // The algorithm parameters carry the IV and the S-box parameter set OID, both fed to
            // the cipher spec below.
            GOST28147Parameters parameters = GOST28147Parameters.getInstance(algorithm.getParameters());
            // GCFB is BouncyCastle's GOST 28147-89 CFB mode with CryptoPro key meshing; NoPadding
            // because CFB is a stream mode.
            Cipher cipher = Cipher.getInstance("GOST28147/GCFB/NoPadding", BC);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "GOST28147"),
                    new GOST28147ParameterSpec(parameters.getEncryptionParamSet(), parameters.getIV()));
            // The initialized cipher serves a single CipherInputStream, which decrypts as
            // BouncyCastle reads the content.
            return new RecipientOperator(new InputDecryptor() {
                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return algorithm;
                }

                @Override
                public InputStream getInputStream(InputStream in) {
                    return new CipherInputStream(in, cipher);
                }
            });
        } catch (Exception e) {
            // Bad parameters or a wrong-length key surface as a CMSException, the type getContent
            // declares.
            throw new CMSException("Cannot decrypt the content: " + e.getMessage(), e);
        }
    }

    /** Closes the session; a pulled token has closed it already. */
    synchronized void close() {
        try {
            // After close every session call on this token fails; TokenManager removes the token
            // from its map before closing it.
            mSession.close();
        } catch (RuntimeException ignored) {
        }
    }
}
