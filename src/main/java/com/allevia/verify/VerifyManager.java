/*
 * Handles CMS SignedData files in four ways: full verification, extraction of attached content, a
 * JSON report on the signers, and a test for detached signatures. verify reads the whole signature
 * into memory and, for a detached one, binds it to the source file before checking each signer in
 * turn. The other operations pass a callback to withCmsParser and work on the parser it supplies.
 * Every operation finds a signer's certificate by the signer identifier among the certificates
 * embedded in the message.
 */
package com.allevia.verify;

import com.allevia.Utils;
import com.allevia.cms.CmsManager;
import com.facebook.react.bridge.ReactContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.json.JSONArray;
import org.json.JSONObject;

/** Verifies, reads and unwraps CAdES (CMS SignedData) files, DER or BASE64 as dataFormat says. */
public class VerifyManager extends CmsManager {

    /**
     * Shared by every verify call for the content-type, message-digest and signing-certificate
     * checks.
     */
    private final VerifySignedAttribute verifySignedAttribute = new VerifySignedAttribute();

    /**
     * Answers true when every signer's signature, signed attributes and certificate chain hold;
     * otherwise throws, saying what failed. A detached signature is checked against sourcePath.
     */
    public boolean verify(String signaturePath, String sourcePath, String dataFormat, ReactContext context)
            throws Exception {
        CMSSignedData signedData;
        try (InputStream in = openInputStream(new File(signaturePath), dataFormat)) {
            // The signature is read fully into memory, so attached content costs its whole size.
            signedData = new CMSSignedData(in.readAllBytes());
        }
        // With no encapsulated content the signature is detached, and every digest check below
        // needs the source file.
        boolean detached = signedData.getSignedContent() == null;
        if (detached) {
            if (sourcePath == null || !new File(sourcePath).isFile()) {
                throw new Exception("Source file not found");
            }
            // Rebuilds the SignedData with the file as its content, so the signer checks hash the
            // file. getEncoded carries over the original signer infos and certificates.
            signedData = new CMSSignedData(new CMSProcessableFile(new File(sourcePath)), signedData.getEncoded());
        }
        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        // With no signers the loop would never run and verify would return true, so an empty set
        // is rejected here.
        if (signers.isEmpty()) {
            throw new Exception("The message has no signers.");
        }
        for (SignerInformation signer : signers) {
            X509Certificate certificate = signerCertificate(signedData.getCertificates(), signer);
            String subject = certificate.getSubjectX500Principal().getName();
            // Checks the signature with the certificate's public key through the BC provider.
            // false means a bad signature; other faults throw.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certificate))) {
                throw new Exception("The signature of " + subject + " is not valid.");
            }
            AttributeTable attributes = signer.getSignedAttributes();
            // A signer without signed attributes skips these checks and goes straight to chain
            // building.
            if (attributes != null) {
                verifySignedAttribute.validateContentType(attributes, signedData.getSignedContentTypeOID());
                // Opens a fresh stream for each signer, because each digest check reads the
                // content. Attached content is served from the bytes already in memory.
                try (InputStream content = detached ? new FileInputStream(sourcePath)
                        : new ByteArrayInputStream((byte[]) signedData.getSignedContent().getContent())) {
                    verifySignedAttribute.validateMessageDigest(attributes, signer.getDigestAlgOID(), content);
                }
                verifySignedAttribute.validateSigningCertificate(attributes, certificate);
            }
            // The chainBuilding entry of buildChain's result decides trust. The first signer that
            // fails throws, so later signers are not examined.
            if (!Utils.buildChain(certificate, context).get("chainBuilding")) {
                throw new Exception("The certificate chain of " + subject + " does not reach a trusted root.");
            }
        }
        // Reached only when every signer passed every check.
        return true;
    }

    /** Writes the content of an attached signature to outputPath, as it is. */
    public void unSign(String signedPath, String outputPath, String dataFormat) throws Exception {
        withCmsParser(new File(signedPath), dataFormat, parser -> {
            // Null when the message holds no encapsulated content.
            CMSTypedStream content = parser.getSignedContent();
            if (content == null) {
                throw new Exception("The signature is detached: it holds no content.");
            }
            // The callback's value becomes withCmsParser's result, which unSign drops.
            return saveContentToFile(content, new File(outputPath));
        });
    }

    /**
     * {"detached", "signers": [{"subject", "issuer", "serialNumber" (hex), "certificate" (base64),
     * "digestAlgorithm" (OID), "signingTime", "contentTimestamp", "signatureTimestamp"}]}, times
     * as ISO-8601 UTC and absent when the signer has none.
     */
    public JSONObject getSignInfo(String signedPath, String sourcePath, String dataFormat, ReactContext context)
            throws Exception {
        return withCmsParser(new File(signedPath), dataFormat, parser -> {
            CMSTypedStream content = parser.getSignedContent();
            // The content is consumed before the signer infos are requested, which a Bouncy Castle
            // CMS parser requires. Whether it is null is kept for the detached flag.
            onlyReadStream(content);
            JSONArray signers = new JSONArray();
            for (SignerInformation signer : parser.getSignerInfos().getSigners()) {
                X509Certificate certificate = signerCertificate(parser.getCertificates(), signer);
                JSONObject info = new JSONObject();
                info.put("subject", certificate.getSubjectX500Principal().getName());
                info.put("issuer", certificate.getIssuerX500Principal().getName());
                // Upper-case hex without leading zeros; for example, serial 255 gives "FF".
                info.put("serialNumber", certificate.getSerialNumber().toString(16).toUpperCase());
                info.put("certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
                info.put("digestAlgorithm", signer.getDigestAlgOID());
                // attribute returns null for a signer with no signed attributes, so one null check
                // covers both cases.
                Attribute signingTime = attribute(signer.getSignedAttributes(), PKCSObjectIdentifiers.pkcs_9_at_signingTime);
                if (signingTime != null) {
                    // Only the first value is used, and Time accepts both UTCTime and
                    // GeneralizedTime.
                    info.put("signingTime", iso(Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate()));
                }
                putTimestamp(info, "contentTimestamp",
                        attribute(signer.getSignedAttributes(), PKCSObjectIdentifiers.id_aa_ets_contentTimestamp));
                // The signature time-stamp is an unsigned attribute, so it is read from the other
                // table.
                putTimestamp(info, "signatureTimestamp",
                        attribute(signer.getUnsignedAttributes(), PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
                signers.put(info);
            }
            return new JSONObject().put("detached", content == null).put("signers", signers);
        });
    }

    public boolean isDetachedMessage(String signedPath, String dataFormat) throws Exception {
        return withCmsParser(new File(signedPath), dataFormat, parser -> parser.getSignedContent() == null);
    }

    private X509Certificate signerCertificate(Store<X509CertificateHolder> certificates, SignerInformation signer)
            throws Exception {
        // getMatches selects by signer identifier. The first match is returned and any others are
        // ignored.
        for (Object holder : certificates.getMatches(signer.getSID())) {
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate((X509CertificateHolder) holder);
        }
        throw new Exception("The signer's certificate is not in the message.");
    }

    /**
     * A null table and a missing attribute both give null.
     */
    private static Attribute attribute(AttributeTable table, ASN1ObjectIdentifier oid) {
        return table == null ? null : table.get(oid);
    }

    private static void putTimestamp(JSONObject info, String name, Attribute attribute) throws Exception {
        if (attribute != null) {
            // The first value is a ContentInfo holding the token. The time reported is the
            // server's genTime, not the local clock.
            ASN1Encodable token = attribute.getAttrValues().getObjectAt(0);
            info.put(name, iso(new TimeStampToken(ContentInfo.getInstance(token)).getTimeStampInfo().getGenTime()));
        }
    }

    private static String iso(Date date) {
        // Instant.toString renders ISO-8601 in UTC with a trailing Z.
        return date.toInstant().toString();
    }
}
