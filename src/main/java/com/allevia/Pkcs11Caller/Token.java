package com.allevia.Pkcs11Caller;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;

/**
 * A token present in a slot, with one session open on it. Its id is its serial number; its
 * certificates are keyed by Certificate.id(), the alias the JS side passes back.
 */
public class Token {

    /** The store name the token's certificates get. */
    private static final String MODULE_PATH = "rtpkcs11ecp";

    private final String mId;
    private final String mLabel;
    private final String mModel;
    private final String mSerialNumber;
    private final Pkcs11Session mSession;
    private Map<String, Certificate> mCertificates = Collections.emptyMap();
    private boolean mLoggedIn;

    Token(Pkcs11Slot slot) {
        Pkcs11TokenInfo info = slot.getToken().getTokenInfo();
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
            mLoggedIn = false;
            mSession.logout();
        }
        mSession.login(pin);
        mLoggedIn = true;
    }

    /** Reads the token's X.509 certificates anew. */
    public synchronized void readCerts() throws IOException, NoSuchAlgorithmException {
        Map<String, Certificate> certificates = new LinkedHashMap<>();
        for (Pkcs11X509PublicKeyCertificateObject object
                : mSession.getObjectManager().findObjectsAtOnce(Pkcs11X509PublicKeyCertificateObject.class)) {
            Certificate certificate = new Certificate(object, mSession, MODULE_PATH, mId);
            certificates.put(certificate.id(), certificate);
        }
        mCertificates = certificates;
    }

    /** The certificate with that id, or null. */
    public synchronized Certificate getCertificate(String alias) {
        return mCertificates.get(alias);
    }

    public synchronized Collection<Certificate> getCertificates() {
        return mCertificates.values();
    }

    /** Closes the session; a pulled token has closed it already. */
    synchronized void close() {
        try {
            mSession.close();
        } catch (RuntimeException ignored) {
        }
    }
}
