package com.allevia.Pkcs11Caller;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

/** What the JS side gets of tokens. */
public class Utils {

    /**
     * The token as onTokenWasAdded carries it: id, label, serial, model and certificates, each
     * certificate with its id (the alias Pkcs11Manager's calls take) and what the JS side shows.
     */
    public static WritableMap getTokenInfo(Token token) {
        WritableMap info = Arguments.createMap();
        info.putString("id", token.getId());
        info.putString("label", token.getLabel());
        info.putString("serial", token.getSerialNumber());
        info.putString("model", token.getModel());
        WritableArray certificates = Arguments.createArray();
        for (Certificate certificate : token.getCertificates()) {
            WritableMap cert = Arguments.createMap();
            cert.putString("id", certificate.id());
            cert.putString("fingerprint", certificate.fingerprint());
            cert.putString("subject", certificate.getSubject());
            cert.putString("subjectFriendlyName", certificate.getSubjectFriendlyName());
            cert.putString("organization", certificate.getSubjectOrganizationName());
            cert.putString("issuer", certificate.getIssuer());
            cert.putString("issuerFriendlyName", certificate.getIssuerFriendlyName());
            cert.putString("serialNumber", certificate.getSerialNumber());
            cert.putDouble("notBefore", certificate.getNotBefore());
            cert.putDouble("notAfter", certificate.getNotAfter());
            certificates.pushMap(cert);
        }
        info.putArray("certificates", certificates);
        return info;
    }
}
