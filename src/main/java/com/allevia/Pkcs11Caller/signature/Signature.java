package com.allevia.Pkcs11Caller.signature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;

import ru.rutoken.pkcs11jna.Pkcs11Tc26Constants;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;

/** Signing on the token: the device signs a GOST R 34.11-2012 digest with a key of the type. */
public class Signature {

    /** The GOST R 34.10-2012 key size of a token key pair (see GostKeyPair). */
    public enum Type {
        GOSTR3410_2012_256(Pkcs11Tc26Constants.CKM_GOSTR3410_256,
                RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256,
                RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256),
        GOSTR3410_2012_512(Pkcs11Tc26Constants.CKM_GOSTR3410_512,
                RosstandartObjectIdentifiers.id_tc26_gost_3411_12_512,
                RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_512);

        /** The device mechanism signing a digest. */
        public final long mechanism;
        /** The digest the device signs and the signature algorithm. */
        public final ASN1ObjectIdentifier digestOid;
        public final ASN1ObjectIdentifier signatureOid;

        Type(long mechanism, ASN1ObjectIdentifier digestOid, ASN1ObjectIdentifier signatureOid) {
            this.mechanism = mechanism;
            this.digestOid = digestOid;
            this.signatureOid = signatureOid;
        }
    }

    private final Type mType;
    private final Pkcs11Session mSession;

    public Signature(Type type, Pkcs11Session session) {
        mType = type;
        mSession = session;
    }

    /**
     * The device's signature of digest (as the digest gives it, 32 or 64 bytes): s || r, big-endian,
     * as CMS carries a GOST signature.
     */
    public byte[] sign(byte[] digest, Pkcs11GostPrivateKeyObject key) {
        return mSession.getSignManager().signAtOnce(digest, Pkcs11Mechanism.make(mType.mechanism), key);
    }
}
