/*
 * Immutable settings for one CAdES signing, filled through the nested Builder and read through
 * getters. build hands the builder's current values to the private constructor, which copies each
 * reference once; unset fields stay null and detach stays false. Lists, sets, stores and attribute
 * tables are held by reference, so changes the caller makes to them later show through the
 * getters.
 */
package com.allevia.sign;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

/** What one CAdES signing needs: the files, the key and chain, the type and the attributes. */
public class CAdESConfig {

    private final File sourceFile;
    private final File signedFile;
    /**
     * Boxed, so it stays null when type was never set.
     */
    private final Integer type;
    private final CollectionStore<X509CertificateHolder> collectionStore;
    /**
     * The list given to the builder, returned by getChainCert under that name.
     */
    private final List<Certificate> chain;
    private final KeyPair keyPair;
    private final String tspAddress;
    /**
     * False unless the builder set it.
     */
    private final boolean detach;
    private final AttributeTable signedAttributes;
    private final AttributeTable unsignedAttributes;
    private final String digestAlgorithm;
    private final String encryptionAlgorithm;
    private final Set<X509CRL> crls;

    /**
     * Each field is taken from the builder once; setting the builder again afterwards does not
     * change this config.
     */
    private CAdESConfig(Builder b) {
        sourceFile = b.sourceFile;
        signedFile = b.signedFile;
        type = b.type;
        collectionStore = b.collectionStore;
        chain = b.chain;
        keyPair = b.keyPair;
        tspAddress = b.tspAddress;
        detach = b.detach;
        signedAttributes = b.signedAttributes;
        unsignedAttributes = b.unsignedAttributes;
        digestAlgorithm = b.digestAlgorithm;
        encryptionAlgorithm = b.encryptionAlgorithm;
        crls = b.crls;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public File getSignedFile() {
        return signedFile;
    }

    public Integer getType() {
        return type;
    }

    public CollectionStore<X509CertificateHolder> getCollectionStore() {
        return collectionStore;
    }

    /**
     * Named getChainCert, not after the field.
     */
    public List<Certificate> getChainCert() {
        return chain;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getTspAddress() {
        return tspAddress;
    }

    public boolean isDetach() {
        return detach;
    }

    /**
     * Returns the signed attributes; getUnsignAttrTable returns the unsigned ones.
     */
    public AttributeTable getSignAttrTable() {
        return signedAttributes;
    }

    public AttributeTable getUnsignAttrTable() {
        return unsignedAttributes;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public Set<X509CRL> getCRLs() {
        return crls;
    }

    /**
     * Every setter returns the builder so calls chain; a setter called twice keeps its last value,
     * and any setter not called leaves its field null (false for detach).
     */
    public static class Builder {
        private File sourceFile;
        private File signedFile;
        private Integer type;
        private CollectionStore<X509CertificateHolder> collectionStore;
        private List<Certificate> chain;
        private KeyPair keyPair;
        private String tspAddress;
        private boolean detach;
        private AttributeTable signedAttributes;
        private AttributeTable unsignedAttributes;
        private String digestAlgorithm;
        private String encryptionAlgorithm;
        private Set<X509CRL> crls;

        public Builder sourceFile(File sourceFile) {
            this.sourceFile = sourceFile;
            return this;
        }

        public Builder signedFile(File signedFile) {
            this.signedFile = signedFile;
            return this;
        }

        public Builder type(Integer type) {
            this.type = type;
            return this;
        }

        public Builder collectionStore(CollectionStore<X509CertificateHolder> collectionStore) {
            this.collectionStore = collectionStore;
            return this;
        }

        public Builder chain(List<Certificate> chain) {
            this.chain = chain;
            return this;
        }

        public Builder keyPair(KeyPair keyPair) {
            this.keyPair = keyPair;
            return this;
        }

        public Builder tspAddress(String tspAddress) {
            this.tspAddress = tspAddress;
            return this;
        }

        public Builder detach(boolean detach) {
            this.detach = detach;
            return this;
        }

        public Builder signedAttributes(AttributeTable signedAttributes) {
            this.signedAttributes = signedAttributes;
            return this;
        }

        public Builder unsignedAttributes(AttributeTable unsignedAttributes) {
            this.unsignedAttributes = unsignedAttributes;
            return this;
        }

        public Builder digestAlgorithm(String digestAlgorithm) {
            this.digestAlgorithm = digestAlgorithm;
            return this;
        }

        public Builder encryptionAlgorithm(String encryptionAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
            return this;
        }

        public Builder crls(Set<X509CRL> crls) {
            this.crls = crls;
            return this;
        }

        /**
         * Each call makes a new config from the current values, so one builder can give several
         * configs.
         */
        public CAdESConfig build() {
            return new CAdESConfig(this);
        }
    }
}
