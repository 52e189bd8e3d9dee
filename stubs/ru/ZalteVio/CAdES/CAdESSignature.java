// Stand-in for the ZalteVio CAdES provider's CAdESSignature: CMS SignedData made, parsed and rewritten by BouncyCastle.
package ru.ZalteVio.CAdES;

/*
 * Algorithms (the provider name callers pass is not used; BouncyCastle does the work):
 *   digestOid  1.2.643.7.1.1.2.2 (GOST R 34.11-2012 256) -> GOST3411-2012-256
 *              1.2.643.7.1.1.2.3 (GOST R 34.11-2012 512) -> GOST3411-2012-512
 *              1.2.643.2.2.9 (GOST R 34.11-94) -> GOST3411
 *              1.3.14.3.2.26 -> SHA1; 2.16.840.1.101.3.4.2.4 / .1 / .2 / .3 -> SHA224 / SHA256 / SHA384 / SHA512
 *   encryptionOid under 1.2.643.7.1.1 (GOST R 34.10-2012 keys 1.1.1 / 1.1.2, signatures 3.2 / 3.3)
 *                   -> ECGOST3410-2012-256 or -512 after the digest
 *                 under 1.2.643.2.2 (GOST R 34.10-2001, 19 / 3) -> ECGOST3410
 *                 under 1.2.840.113549.1.1 -> RSA; under 1.2.840.10045 -> ECDSA
 *                 null or another: the private key's algorithm decides the same way.
 *   Signature: <digest>WITH<that>, e.g. GOST3411-2012-256WITHECGOST3410-2012-256, SHA256WITHRSA.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import ru.ZalteVio.CAdES.exception.CAdESException;
import ru.ZalteVio.JCSP.JCSP;

public class CAdESSignature {

    /** Error codes of the exceptions thrown here. */
    static final int ERR_ARGUMENT = 1;
    static final int ERR_CMS = 2;
    static final int ERR_TSP = 3;

    static final Provider BC = JCSP.bouncyCastle();

    private final boolean detached;
    private final List<SignerInfoGenerator> signerGenerators = new ArrayList<>();
    private CollectionStore<?> certificateStore;
    private OutputStream signingStream;
    private CMSSignedData parsed;

    public CAdESSignature(boolean detached) {
        this.detached = detached;
    }

    /**
     * Parses a signature. The detached data and the type are not needed to read the signers, so
     * they are not read.
     */
    public CAdESSignature(InputStream signature, InputStream detachedData, Integer type) throws CAdESException {
        this.detached = detachedData != null;
        try {
            parsed = new CMSSignedData(signature.readAllBytes());
        } catch (Exception e) {
            throw new CAdESException("Cannot parse the signature", e, ERR_CMS);
        }
    }

    /**
     * Adds a signer whose first chain certificate is the signer's. signedAttributes (signing time
     * etc.) get content type, message digest and signing-certificate-v2 added (signing time too
     * when missing); CAdES-T and X Long Type 1 get their unsigned attributes from tspUrl, the chain
     * and crls when the signature is made. The flag is not used here.
     */
    public void addSigner(String provider, String digestOid, String encryptionOid, PrivateKey privateKey,
                          List<X509Certificate> chain, Integer type, String tspUrl, boolean flag,
                          AttributeTable signedAttributes, AttributeTable unsignedAttributes,
                          Collection<?> crls) throws CAdESException {
        if (chain == null || chain.isEmpty()) {
            throw new CAdESException("The signer's certificate chain is empty", null, ERR_ARGUMENT);
        }
        CAdESSigner.checkType(type, tspUrl);
        try {
            X509CertificateHolder signerCert = new JcaX509CertificateHolder(chain.get(0));
            SignerId sid = new SignerId(signerCert.getIssuer(), signerCert.getSerialNumber());
            ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm(digestOid, encryptionOid, privateKey))
                    .setProvider(BC).build(privateKey);
            AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid));
            Attribute signingCertificate = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2(digestAlg, digest(digestOid, signerCert.getEncoded()),
                            new IssuerSerial(signerCert.getIssuer(), signerCert.getSerialNumber())))));

            CMSAttributeTableGenerator signedGenerator = parameters -> {
                Hashtable<ASN1ObjectIdentifier, Attribute> table = signedAttributes == null
                        ? new Hashtable<>() : signedAttributes.toHashtable();
                table.put(CMSAttributes.contentType, new Attribute(CMSAttributes.contentType,
                        new DERSet((ASN1ObjectIdentifier) parameters.get(CMSAttributeTableGenerator.CONTENT_TYPE))));
                table.put(CMSAttributes.messageDigest, new Attribute(CMSAttributes.messageDigest,
                        new DERSet(new DEROctetString((byte[]) parameters.get(CMSAttributeTableGenerator.DIGEST)))));
                table.putIfAbsent(CMSAttributes.signingTime, new Attribute(CMSAttributes.signingTime,
                        new DERSet(new Time(new Date()))));
                table.put(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signingCertificate);
                return new AttributeTable(table);
            };
            CMSAttributeTableGenerator unsignedGenerator = parameters -> {
                try {
                    return CAdESSigner.addEvidence(unsignedAttributes, sid,
                            (byte[]) parameters.get(CMSAttributeTableGenerator.SIGNATURE),
                            digestOid, type, tspUrl, chain, crls);
                } catch (CAdESException e) {
                    throw new CMSAttributeTableGenerationException(e.getMessage(), e);
                }
            };
            signerGenerators.add(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .setSignedAttributeGenerator(signedGenerator)
                    .setUnsignedAttributeGenerator(unsignedGenerator)
                    .build(contentSigner, signerCert));
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException("Cannot add the signer: " + e.getMessage(), e, ERR_ARGUMENT);
        }
    }

    /** The certificates the SignedData carries. */
    public void setCertificateStore(CollectionStore<?> certificateStore) {
        this.certificateStore = certificateStore;
    }

    /** Starts writing the SignedData to out; the content follows through update. */
    public void open(OutputStream out) throws CAdESException {
        try {
            CMSSignedDataStreamGenerator generator = new CMSSignedDataStreamGenerator();
            for (SignerInfoGenerator signerGenerator : signerGenerators) {
                generator.addSignerInfoGenerator(signerGenerator);
            }
            if (certificateStore != null) {
                generator.addCertificates(certificateStore);
            }
            signingStream = generator.open(out, !detached);
        } catch (Exception e) {
            throw new CAdESException("Cannot open the signature stream", e, ERR_CMS);
        }
    }

    public void update(byte[] data, int offset, int length) throws IOException {
        signingStream.write(data, offset, length);
    }

    /** Signs and writes the signer infos; time-stamps are fetched here. */
    public void close() throws CAdESException {
        if (signingStream == null) {
            return;
        }
        try {
            signingStream.close();
        } catch (Exception e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CAdESException) {
                    throw (CAdESException) t;
                }
            }
            throw new CAdESException("Cannot make the signature: " + e.getMessage(), e, ERR_CMS);
        } finally {
            signingStream = null;
        }
    }

    /** The i-th signer of a parsed signature. */
    public CAdESSigner getCAdESSignerInfo(int i) throws CAdESException {
        List<SignerInformation> signers = new ArrayList<>(parsed.getSignerInfos().getSigners());
        if (i < 0 || i >= signers.size()) {
            throw new CAdESException("No signer " + i, null, ERR_ARGUMENT);
        }
        return new CAdESSigner(signers.get(i));
    }

    /** The stand-in keeps no CA certificate cache, so there is nothing to reload. */
    public static void reloadCACerts() {
    }

    /** Copies a SignedData with its signer infos replaced; content and certificates are kept. */
    public static void replaceSigners(InputStream in, SignerInformationStore signers, OutputStream out) throws CAdESException {
        try {
            CMSSignedDataParser.replaceSignersPreservingEncoding(in, signers, out);
        } catch (Exception e) {
            throw new CAdESException("Failed to replace signers", e, ERR_CMS);
        }
    }

    static byte[] digest(String digestOid, byte[] data) throws Exception {
        DigestCalculatorProvider provider = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
        DigestCalculator calculator = provider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid)));
        try (OutputStream out = calculator.getOutputStream()) {
            out.write(data);
        }
        return calculator.getDigest();
    }

    static String signatureAlgorithm(String digestOid, String encryptionOid, PrivateKey key) throws CAdESException {
        String digest;
        switch (String.valueOf(digestOid)) {
            case "1.2.643.7.1.1.2.2": digest = "GOST3411-2012-256"; break;
            case "1.2.643.7.1.1.2.3": digest = "GOST3411-2012-512"; break;
            case "1.2.643.2.2.9": digest = "GOST3411"; break;
            case "1.3.14.3.2.26": digest = "SHA1"; break;
            case "2.16.840.1.101.3.4.2.4": digest = "SHA224"; break;
            case "2.16.840.1.101.3.4.2.1": digest = "SHA256"; break;
            case "2.16.840.1.101.3.4.2.2": digest = "SHA384"; break;
            case "2.16.840.1.101.3.4.2.3": digest = "SHA512"; break;
            default: throw new CAdESException("Unsupported digest algorithm " + digestOid, null, ERR_ARGUMENT);
        }
        String family = family(encryptionOid);
        if (family == null) {
            String keyAlgorithm = key.getAlgorithm();
            family = keyAlgorithm.contains("2012") ? "GOST2012" : keyAlgorithm.contains("GOST") ? "GOST2001"
                    : keyAlgorithm.equals("RSA") ? "RSA" : keyAlgorithm.startsWith("EC") ? "EC" : "";
        }
        switch (family) {
            case "GOST2012": return digest + "WITHECGOST3410-2012-" + (digest.endsWith("512") ? "512" : "256");
            case "GOST2001": return digest + "WITHECGOST3410";
            case "RSA": return digest + "WITHRSA";
            case "EC": return digest + "WITHECDSA";
            default: throw new CAdESException("Unsupported signature algorithm " + encryptionOid + " / " + key.getAlgorithm(), null, ERR_ARGUMENT);
        }
    }

    private static String family(String encryptionOid) {
        if (encryptionOid == null) {
            return null;
        } else if (encryptionOid.startsWith("1.2.643.7.1.1.")) {
            return "GOST2012";
        } else if (encryptionOid.startsWith("1.2.643.2.2.")) {
            return "GOST2001";
        } else if (encryptionOid.startsWith("1.2.840.113549.1.1.")) {
            return "RSA";
        } else if (encryptionOid.startsWith("1.2.840.10045.")) {
            return "EC";
        }
        return null;
    }
}
