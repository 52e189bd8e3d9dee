/*
 * Finds a GOST R 34.10-2012 key pair on a token from a certificate. The constructor takes the raw
 * public key out of the certificate and searches the session for a 256-bit public key object with
 * that CKA_VALUE. If none matches, it tries a 512-bit one. It records the key size and the matched
 * object's CKA_ID. getPrivateKey later searches a session by that id for a private key of either
 * size, so it relies on the public and private keys sharing a CKA_ID.
 */
package com.allevia.Pkcs11Caller;

import com.allevia.Pkcs11Caller.signature.Signature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost256PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost256PublicKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost512PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost512PublicKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11GostPublicKeyObject;

public class GostKeyPair {

    /** Key format */
    private Signature.Type mKeyType = Signature.Type.GOSTR3410_2012_256;
    /** Public key id */
    private final  byte[] mId;

    /**
     * @brief Constructor
     * @param[in] session - Pkcs11 session object
     * @param[in] certificateHolder - X509CertificateHolder object from certificate
     */
    public GostKeyPair(Pkcs11Session session, X509CertificateHolder certificateHolder)
            throws Exception {
        // Stays null if neither search matches, and reading the id below then throws
        // NullPointerException.
        Pkcs11GostPublicKeyObject publicKey = null;
        final List<Pkcs11Attribute> searchAttr = new ArrayList<>();
        // Search template of one attribute: objects whose CKA_VALUE equals the certificate's
        // public key bytes.
        searchAttr.add(session.getObjectManager().getAttributeFactory().makeAttribute(
                Pkcs11AttributeType.CKA_VALUE,  getPublicKeyValue(certificateHolder)
        ));
        // 256-bit keys are tried first; only the first match is used.
        Optional<Pkcs11Gost256PublicKeyObject> objects = session.getObjectManager().findObjectsAtOnce(Pkcs11Gost256PublicKeyObject.class, searchAttr).stream().findFirst();
        if (objects.isPresent()) {
            publicKey =  objects.get();
            mKeyType = Signature.Type.GOSTR3410_2012_256;
        } else {
            Optional<Pkcs11Gost512PublicKeyObject> objects512 = session.getObjectManager().findObjectsAtOnce(Pkcs11Gost512PublicKeyObject.class, searchAttr).stream().findFirst();
            if (objects512.isPresent()) {
                publicKey = objects512.get();
                mKeyType = Signature.Type.GOSTR3410_2012_512;
            }
        }

        // The public key's CKA_ID is the only link kept to its private key.
        mId = publicKey.getIdAttributeValue(session).getByteArrayValue();
    }

    /** Returns the private key object */
    public Pkcs11GostPrivateKeyObject getPrivateKey(final Pkcs11Session session) throws Exception {
        final List<Pkcs11Attribute> searchAttr = new ArrayList<>();
        // Matches private keys by the CKA_ID recorded from the public key, again trying 256-bit
        // before 512-bit.
        searchAttr.add(session.getObjectManager().getAttributeFactory().makeAttribute(
                Pkcs11AttributeType.CKA_ID, mId
        ));
        Optional<Pkcs11Gost256PrivateKeyObject> objects = session.getObjectManager().findObjectsAtOnce(Pkcs11Gost256PrivateKeyObject.class, searchAttr).stream().findFirst();
        if (objects.isPresent()) {
            return objects.get();
        } else {
            Optional<Pkcs11Gost512PrivateKeyObject> objects512 = session.getObjectManager().findObjectsAtOnce(Pkcs11Gost512PrivateKeyObject.class, searchAttr).stream().findFirst();
            if (objects512.isPresent()) {
                return objects512.get();
            }
        }
        // Null when no private key of either size has that id.
        return null;
    }

    /** Returns key type */
    public Signature.Type getKeyType() {
        return mKeyType;
    }

    /** Returns public key value */
    private byte[] getPublicKeyValue(X509CertificateHolder certificateHolder) throws IOException {
        // Re-encodes the ASN.1 primitive inside the subject public key, so the buffer starts with
        // a tag byte and a length header that are stripped below.
        byte[] buffer = certificateHolder.getSubjectPublicKeyInfo().parsePublicKey().getEncoded();
        int startInd = 2;
        // Short-form length is one byte (tag plus length gives start 2); in long form the high bit
        // is set and the low 7 bits count extra length bytes, e.g. 04 40 … starts at 2 while 04 81
        // 80 … starts at 3.
        if ((buffer[1] & 0x80) != 0) {
            startInd += buffer[1] & 0x7F;
        }
        return Arrays.copyOfRange(buffer, startInd, buffer.length);
    }
}
