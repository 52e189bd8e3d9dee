// Stand-in for the CAdES library's CMS enveloping, handed on to BouncyCastle.
package ru.ZalteVio.CAdES;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST28147Parameters;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * A CMS EnvelopedData (DER) with one KeyTransRecipientInfo by issuer and serial per recipient: GOST
 * R 34.10-2012 key transport (GostR3410-KeyTransport, CryptoPro key wrap) for GOST certificates,
 * RSA for RSA ones. BouncyCastle 1.86 has no CMS content encryption with GOST R 34.12-2015, so the
 * content cipher is GOST 28147-89 in CFB mode (1.2.643.2.2.21) for every choice: ekaDefault with
 * the CryptoPro-A S-box, ekaMagma and ekaKuznechik with the tc26 Z S-box (the one Magma uses).
 */
public class EnvelopedSignature {
    private final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
    private EncryptionKeyAlgorithm algorithm;
    private CMSEnvelopedData parsed;
    private OutputStream out;
    private ByteArrayOutputStream content;

    public EnvelopedSignature(EncryptionKeyAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /** Parses an enveloped message (DER or BER). */
    public EnvelopedSignature(InputStream in) throws Exception {
        parsed = new CMSEnvelopedData(in);
    }

    public void addKeyTransRecipient(X509Certificate certificate) throws Exception {
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(toBc(certificate)).setProvider(CAdESSignature.BC));
    }

    public void open(OutputStream out) {
        this.out = out;
        content = new ByteArrayOutputStream();
    }

    public void update(byte[] data, int offset, int length) {
        content.write(data, offset, length);
    }

    /** Encrypts what update gave and writes the message to the stream open gave. */
    public void close() throws Exception {
        ASN1ObjectIdentifier sBox = algorithm == EncryptionKeyAlgorithm.ekaDefault
                ? CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet
                : RosstandartObjectIdentifiers.id_tc26_gost_28147_param_Z;
        byte[] iv = new byte[8];
        new SecureRandom().nextBytes(iv);
        AlgorithmIdentifier cipher = new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR28147_gcfb, new GOST28147Parameters(iv, sBox));
        CMSEnvelopedData data = generator.generate(new CMSProcessableByteArray(content.toByteArray()),
                new JceCMSContentEncryptorBuilder(cipher).setProvider(CAdESSignature.BC).build());
        out.write(data.toASN1Structure().getEncoded(ASN1Encoding.DER));
        out.flush();
    }

    /** Decrypts the content for certificate's recipient with privateKey into out. */
    public void decrypt(X509Certificate certificate, PrivateKey privateKey, OutputStream out) throws Exception {
        RecipientInformation recipient = parsed.getRecipientInfos().get(new JceKeyTransRecipientId(toBc(certificate)));
        if (recipient == null) {
            throw new Exception("The message has no recipient for this certificate.");
        }
        out.write(recipient.getContent(new JceKeyTransEnvelopedRecipient(privateKey).setProvider(CAdESSignature.BC)));
    }

    /** The certificate as BouncyCastle reads it, so that its public key is a BC key. */
    private static X509Certificate toBc(X509Certificate certificate) throws Exception {
        return new JcaX509CertificateConverter().setProvider(CAdESSignature.BC).getCertificate(new JcaX509CertificateHolder(certificate));
    }
}
