// Stand-in for ZalteVio JCP's JCPPrivateKeyEntry: a container's private key with its certificate chain.
package ru.ZalteVio.JCP.KeyStore;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public final class JCPPrivateKeyEntry implements KeyStore.Entry {
    private final PrivateKey privateKey;
    private final Certificate[] chain;

    public JCPPrivateKeyEntry(PrivateKey privateKey, Certificate[] chain) {
        this.privateKey = privateKey;
        this.chain = chain == null ? new Certificate[0] : chain.clone();
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** The container's certificate, or null for a key without one. */
    public Certificate getCertificate() {
        return chain.length == 0 ? null : chain[0];
    }

    public Certificate[] getCertificateChain() {
        return chain.clone();
    }
}
