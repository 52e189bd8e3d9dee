// Stand-in for the ZalteVio CAdES provider's CAdESSigner: one signer of a SignedData, enhanced by BouncyCastle.
package ru.ZalteVio.CAdES;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.CompleteRevocationRefs;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.RevocationValues;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;

import ru.ZalteVio.CAdES.exception.CAdESException;

public class CAdESSigner {

    private final SignerInformation signerInfo;

    CAdESSigner(SignerInformation signerInfo) {
        this.signerInfo = signerInfo;
    }

    public SignerInformation getSignerInfo() {
        return signerInfo;
    }

    /**
     * Returns this signer raised to type: CAdES-T gets the signature time-stamp from tspUrl, X Long
     * Type 1 also the references, their time-stamp and the values of caCerts and of those crls
     * (X509CRL or X509CRLHolder) a caCerts certificate issued. CAdES-BES returns this signer.
     */
    public CAdESSigner enhance(String provider, String digestOid, List<X509Certificate> caCerts, String tspUrl,
                               Integer type, Collection<?> crls) throws CAdESException {
        checkType(type, tspUrl);
        if (CAdESParameters.CAdES_BES.equals(type)) {
            return this;
        }
        AttributeTable unsigned = addEvidence(signerInfo.getUnsignedAttributes(), signerInfo.getSID(),
                signerInfo.getSignature(), digestOid, type, tspUrl, caCerts, crls);
        return new CAdESSigner(SignerInformation.replaceUnsignedAttributes(signerInfo, unsigned));
    }

    /** The signature time-stamp, or null when the signer has none. */
    public TimeStampToken getSignatureTimestampToken() throws CAdESException {
        AttributeTable unsigned = signerInfo.getUnsignedAttributes();
        Attribute attribute = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (attribute == null) {
            return null;
        }
        try {
            return new TimeStampToken(ContentInfo.getInstance(attribute.getAttrValues().getObjectAt(0)));
        } catch (Exception e) {
            throw new CAdESException("Bad signature time-stamp", e, CAdESSignature.ERR_CMS);
        }
    }

    static void checkType(Integer type, String tspUrl) throws CAdESException {
        if (!CAdESParameters.CAdES_BES.equals(type) && !CAdESParameters.CAdES_T.equals(type)
                && !CAdESParameters.CAdES_X_Long_Type_1.equals(type)) {
            throw new CAdESException("Unsupported CAdES type " + type, null, CAdESSignature.ERR_ARGUMENT);
        }
        if (!CAdESParameters.CAdES_BES.equals(type) && tspUrl == null) {
            throw new CAdESException("CAdES type " + type + " needs a time-stamp server address", null, CAdESSignature.ERR_ARGUMENT);
        }
    }

    /**
     * The unsigned attributes of type over the signature value: for CAdES-T the signature
     * time-stamp (kept when present); for X Long Type 1 also complete-certificate-references (the
     * chain without the signer's certificate), complete-revocation-references, the CAdES-C
     * time-stamp over the signature value and the DER of those three attributes, certificate-values
     * (the chain) and revocation-values (the CRLs a chain certificate issued).
     */
    static AttributeTable addEvidence(AttributeTable unsigned, SignerId signer, byte[] signature, String digestOid,
                                      Integer type, String tspUrl, List<X509Certificate> chain,
                                      Collection<?> crls) throws CAdESException {
        if (CAdESParameters.CAdES_BES.equals(type)) {
            return unsigned;
        }
        ASN1EncodableVector attributes = unsigned == null ? new ASN1EncodableVector() : unsigned.toASN1EncodableVector();
        Attribute signatureTimestamp = unsigned == null ? null : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        if (signatureTimestamp == null) {
            signatureTimestamp = tokenAttribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    TspClient.getToken(tspUrl, digestOid, signature));
            attributes.add(signatureTimestamp);
        }
        if (CAdESParameters.CAdES_X_Long_Type_1.equals(type)) {
            try {
                AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid));
                List<OtherCertID> certRefs = new ArrayList<>();
                List<org.bouncycastle.asn1.x509.Certificate> certValues = new ArrayList<>();
                Set<X500Name> subjects = new HashSet<>();
                for (X509Certificate certificate : chain == null ? List.<X509Certificate>of() : chain) {
                    X509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
                    certValues.add(holder.toASN1Structure());
                    subjects.add(holder.getSubject());
                    if (!signer.match(holder)) {
                        certRefs.add(new OtherCertID(digestAlg, CAdESSignature.digest(digestOid, holder.getEncoded()),
                                new IssuerSerial(holder.getIssuer(), holder.getSerialNumber())));
                    }
                }
                List<CertificateList> crlValues = new ArrayList<>();
                List<CrlValidatedID> crlRefs = new ArrayList<>();
                for (Object crl : crls == null ? List.of() : crls) {
                    CertificateList list = crl instanceof X509CRL ? CertificateList.getInstance(((X509CRL) crl).getEncoded())
                            : crl instanceof X509CRLHolder ? ((X509CRLHolder) crl).toASN1Structure() : CertificateList.getInstance(crl);
                    if (subjects.contains(list.getIssuer())) {
                        crlValues.add(list);
                        crlRefs.add(new CrlValidatedID(new OtherHash(new OtherHashAlgAndValue(digestAlg,
                                new DEROctetString(CAdESSignature.digest(digestOid, list.getEncoded()))))));
                    }
                }
                Attribute certificateRefs = new Attribute(ESFAttributes.certificateRefs,
                        new DERSet(new DERSequence(certRefs.toArray(new OtherCertID[0]))));
                Attribute revocationRefs = new Attribute(ESFAttributes.revocationRefs, new DERSet(new CompleteRevocationRefs(
                        new CrlOcspRef[]{new CrlOcspRef(new CrlListID(crlRefs.toArray(new CrlValidatedID[0])), null, null)})));
                ByteArrayOutputStream imprint = new ByteArrayOutputStream();
                imprint.write(signature);
                imprint.write(signatureTimestamp.getEncoded(ASN1Encoding.DER));
                imprint.write(certificateRefs.getEncoded(ASN1Encoding.DER));
                imprint.write(revocationRefs.getEncoded(ASN1Encoding.DER));
                attributes.add(certificateRefs);
                attributes.add(revocationRefs);
                attributes.add(tokenAttribute(ESFAttributes.escTimeStamp, TspClient.getToken(tspUrl, digestOid, imprint.toByteArray())));
                attributes.add(new Attribute(ESFAttributes.certValues,
                        new DERSet(new DERSequence(certValues.toArray(new org.bouncycastle.asn1.x509.Certificate[0])))));
                attributes.add(new Attribute(ESFAttributes.revocationValues,
                        new DERSet(new RevocationValues(crlValues.toArray(new CertificateList[0]), null, null))));
            } catch (CAdESException e) {
                throw e;
            } catch (Exception e) {
                throw new CAdESException("Cannot build the X Long Type 1 attributes", e, CAdESSignature.ERR_CMS);
            }
        }
        return new AttributeTable(attributes);
    }

    private static Attribute tokenAttribute(ASN1ObjectIdentifier type, TimeStampToken token) {
        return new Attribute(type, new DERSet(token.toCMSSignedData().toASN1Structure()));
    }
}
