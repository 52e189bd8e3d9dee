/*
 * Wraps one X.509 certificate, parsed with Bouncy Castle from its encoded bytes, together with the
 * alias and store name it was found under. It derives display names, a serial string, validity
 * times and identifiers from it. The byte-array constructor does all parsing and hashing. The
 * PKCS#11 constructor reads the value from a token object through a session, delegates to the
 * byte-array constructor, then marks the instance as not CSP. The fingerprint is a lower-case hex
 * SHA-1 of the bytes, and id() hashes it again together with the alias and store name.
 */
package com.allevia.Pkcs11Caller;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;

/**
 * Object container information about the certificate
 */


public class Certificate {

    /**
     * Fixed zone used by getNotAfter and getNotBefore to shift each validity instant by the zone's
     * offset at that instant.
     */
    private final TimeZone mTimeZone = TimeZone.getTimeZone("Europe/Moscow");
    /**
     * Object x509 certificate from bouncycastle
     */
    private final X509CertificateHolder mCertificateHolder;
    /** A flag indicating the storage of types of csp(true) and pkcs11(false) */
    private boolean mIsCSP;
    /** container name */
    private String mAlias = "";
    /** storage name */
    private String mStoreName = "";
    /** fingerprint */
    private final String mFingerprint;

    /** Constructor */
    public Certificate(Pkcs11X509PublicKeyCertificateObject certObject, Pkcs11Session session
            , String tokenModulePath, String tokenId) throws IOException, NoSuchAlgorithmException {
        // Reads the certificate's CKA_VALUE bytes through the session, and passes tokenId as the
        // alias and tokenModulePath as the store name, the reverse of this constructor's parameter
        // order.
        this(certObject.getValueAttributeValue(session).getByteArrayValue()
                , tokenId, tokenModulePath);
        // Overrides the true set by the delegated constructor, because this certificate came from
        // a PKCS#11 token.
        mIsCSP = false;
    }


    /** Constructor */
    public Certificate(byte[] certValue, String alias, String storeName) throws IOException, NoSuchAlgorithmException {
        // X509CertificateHolder throws IOException when the bytes cannot be parsed as a
        // certificate, so no instance is built for bad input.
        mCertificateHolder = new X509CertificateHolder(certValue);
        mIsCSP = true;
        mAlias = alias;
        mStoreName = storeName;
        // Hashes exactly the bytes passed in, so the fingerprint follows the stored encoding.
        mFingerprint = calculateHash(certValue);

    }

    public String getSubject()
    {
        return mCertificateHolder.getSubject().toString();
    }


    public String getSubjectFriendlyName()
    {
        // Takes the first value of the first CN RDN; a subject without CN makes index 0 throw
        // ArrayIndexOutOfBoundsException.
        return  mCertificateHolder.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
    }

    public String getSubjectOrganizationName() {
        String retVal = "";
        X500Name subjectInfo =  mCertificateHolder.getSubject();
        RDN[] nameFields = subjectInfo.getRDNs(BCStyle.O);
        // A subject with no O attribute yields the empty string.
        if (nameFields.length>0) {
            retVal = nameFields[0].getFirst().getValue().toString();
        }
        return retVal;
    }


    public  String getIssuer()
    {
        return mCertificateHolder.getIssuer().toString();
    }

    public  String getIssuerFriendlyName()
    {
        // Same lookup as the subject CN, applied to the issuer, with the same exception when there
        // is no CN.
        return  mCertificateHolder.getIssuer().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
    }

    public String getSerialNumber()
    {
        BigInteger big = mCertificateHolder.getSerialNumber();
        // longValue keeps only the low 64 bits; when these read as a non-negative long, the whole
        // serial is printed in hex.
        if (big.longValue() >= 0) {
            return big.toString(16).toLowerCase(Locale.ROOT);
        }
        byte[] bytes = new byte[8];
        // Writes the low 64 bits big-endian: i = 0 puts the least significant byte at index 7.
        for (int i = 0; i < 8; ++i)
        {
            bytes[7 - i] = (byte)((big.longValue() >>> (i * 8)) & 0xff);
        }
         // Signum 1 reads the eight bytes as unsigned, e.g. a serial of -1 prints as
         // ffffffffffffffff and 0x8000000000000001 prints as 8000000000000001.
         return new BigInteger(1, bytes).toString(16).toLowerCase(Locale.ROOT);
    }

    /** Returns the certificate wrapper object */
    public X509CertificateHolder getCertificateHolder() {
        return mCertificateHolder;
    }

    /** Returns certificate id */
    public String id() {
        // Including the alias and store name gives the same certificate held in different
        // containers or stores different ids.
        String unHashId = mFingerprint + "_" + mAlias + "_" + mStoreName;
        try {
            // getBytes uses the platform default charset, so non-ASCII aliases hash according to
            // it.
            return calculateHash(unHashId.getBytes());
        }
        catch (Exception ignore) {
            // If SHA-1 is unavailable, the unhashed concatenation is returned, so ids then have a
            // different format.
            return unHashId;
        }
    }

    /** Returns certificate fingerprint */
    public String fingerprint() {
        return mFingerprint;
    }

    /** A flag indicating the storage of types of csp(true) and pkcs11(false) */
    public boolean isCSP(){
        return mIsCSP;
    }

    /** container name */
    public String alias(){
        return mAlias;
    }

    public long getNotAfter()
    {
        long notAfter = getCertificateHolder().getNotAfter().getTime();
        // Subtracts the zone offset in effect at that instant, e.g. a notAfter of 12:00 UTC with a
        // +3 h offset returns the epoch millis of 09:00 UTC.
        return  notAfter -  mTimeZone.getOffset(notAfter);
    }

    public long getNotBefore()
    {
        long notBefore = getCertificateHolder().getNotBefore().getTime();
        return  notBefore -  mTimeZone.getOffset(notBefore);
    }

    public static String calculateHash(byte[] certValue) throws NoSuchAlgorithmException {
        // SHA-1 gives 20 bytes, which become 40 hex characters.
        byte[] thumb = MessageDigest.getInstance("SHA-1").digest(certValue);
        return convertBytesToHex(thumb);
    }

    private static final char[] mHexArray = "0123456789ABCDEF".toCharArray();
    private static String convertBytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            final int val = bytes[i] & 0xFF;
            // High nibble first: byte 0x3A gives '3' then 'A', lower-cased below to "3a".
            hexChars[i * 2]     = mHexArray[val >>> 4];
            hexChars[i * 2 + 1] = mHexArray[val & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.ROOT);
    }

}
