// Stand-in for ZalteVio AdES's AdESUtility: the X.509 certificate factory (BouncyCastle's).
package ru.ZalteVio.AdES.tools;

import ru.ZalteVio.JCSP.JCSP;

import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public final class AdESUtility {
    public static final CertificateFactory CERT_FACTORY;

    static {
        try {
            CERT_FACTORY = CertificateFactory.getInstance("X.509", JCSP.bouncyCastle());
        } catch (CertificateException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private AdESUtility() {
    }
}
