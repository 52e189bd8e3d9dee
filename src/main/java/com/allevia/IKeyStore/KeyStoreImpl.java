package com.allevia.IKeyStore;

import com.allevia.provider.CspProvider;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The app's key and certificate stores in the JCSP provider: MY holds the HDIMAGE containers
 * (cprocsp/keys/<user>/<container>/), the others are certificate stores, each a file under cprocsp/.
 * Every call works on a freshly loaded store; the provider writes each change through to disk.
 */
public enum KeyStoreImpl {
    MY("HDImageStore"),
    ADDRESSBOOK("ADDRESSBOOK"),
    ROOT("ROOT"),
    CA("CA"),
    SERVICES("SERVICES");

    private final String type;

    KeyStoreImpl(String type) {
        this.type = type;
    }

    public KeyStore getKeyStore() throws Exception {
        CspProvider.getInstance().initProviders();
        KeyStore keyStore = KeyStore.getInstance(type, CspProvider.PROVIDER_NAME);
        keyStore.load(null, null);
        return keyStore;
    }

    public String getName() {
        return name();
    }

    public String getCertificateAlias(Certificate certificate) throws Exception {
        return getKeyStore().getCertificateAlias(certificate);
    }

    public Key getKey(String alias) throws Exception {
        return getKeyStore().getKey(alias, new char[0]);
    }

    public void setKeyEntry(String alias, PrivateKey key, Certificate[] chain) throws Exception {
        getKeyStore().setKeyEntry(alias, key, null, chain);
    }

    public void setCertificateEntry(String alias, Certificate certificate) throws Exception {
        getKeyStore().setCertificateEntry(alias, certificate);
    }

    public void deleteEntry(String alias) throws Exception {
        getKeyStore().deleteEntry(alias);
    }

    public void save() throws Exception {
        getKeyStore().store(null, null);
    }
}
