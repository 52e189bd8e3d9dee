// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.rutoken.pkcs11jna.Pkcs11Constants;
import ru.rutoken.pkcs11jna.Pkcs11Tc26Constants;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11AttributeFactory;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost256PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost256PublicKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost512PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11Gost512PublicKeyObject;

/** Finds a session's objects of an object class: the class gives CKA_CLASS and its type attribute. */
public class Pkcs11ObjectManager {
    /** Object class: {CKA_CLASS, CKA_CERTIFICATE_TYPE for a certificate or CKA_KEY_TYPE for a key}. */
    private static final Map<Class<?>, long[]> TEMPLATES = Map.of(
            Pkcs11X509PublicKeyCertificateObject.class, new long[] {Pkcs11Constants.CKO_CERTIFICATE, Pkcs11Constants.CKC_X_509},
            Pkcs11Gost256PublicKeyObject.class, new long[] {Pkcs11Constants.CKO_PUBLIC_KEY, Pkcs11Tc26Constants.CKK_GOSTR3410_256},
            Pkcs11Gost512PublicKeyObject.class, new long[] {Pkcs11Constants.CKO_PUBLIC_KEY, Pkcs11Tc26Constants.CKK_GOSTR3410_512},
            Pkcs11Gost256PrivateKeyObject.class, new long[] {Pkcs11Constants.CKO_PRIVATE_KEY, Pkcs11Tc26Constants.CKK_GOSTR3410_256},
            Pkcs11Gost512PrivateKeyObject.class, new long[] {Pkcs11Constants.CKO_PRIVATE_KEY, Pkcs11Tc26Constants.CKK_GOSTR3410_512});

    private final Pkcs11Session mSession;

    public Pkcs11ObjectManager(Pkcs11Session session) {
        mSession = session;
    }

    public Pkcs11AttributeFactory getAttributeFactory() {
        return mSession.getToken().getSlot().getModule().getAttributeFactory();
    }

    public <T> List<T> findObjectsAtOnce(Class<T> type) {
        return findObjectsAtOnce(type, Collections.emptyList());
    }

    public <T> List<T> findObjectsAtOnce(Class<T> type, List<Pkcs11Attribute> attributes) {
        long[] classAndType = TEMPLATES.get(type);
        if (classAndType == null) {
            throw new IllegalArgumentException("No template for " + type.getName());
        }
        List<Pkcs11Attribute> template = new ArrayList<>(attributes);
        template.add(getAttributeFactory().makeAttribute(Pkcs11AttributeType.CKA_CLASS, classAndType[0]));
        template.add(getAttributeFactory().makeAttribute(type == Pkcs11X509PublicKeyCertificateObject.class
                ? Pkcs11AttributeType.CKA_CERTIFICATE_TYPE : Pkcs11AttributeType.CKA_KEY_TYPE, classAndType[1]));
        List<T> objects = new ArrayList<>();
        for (long handle : mSession.getApi().C_FindObjects(mSession.getSessionHandle(), template)) {
            try {
                objects.add(type.getConstructor(long.class).newInstance(handle));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return objects;
    }
}
