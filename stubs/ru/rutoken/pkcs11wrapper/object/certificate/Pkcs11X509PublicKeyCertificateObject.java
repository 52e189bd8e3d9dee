// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.certificate;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public class Pkcs11X509PublicKeyCertificateObject extends Pkcs11Object {
    public Pkcs11X509PublicKeyCertificateObject(long handle) {
        super(handle);
    }

    /** The DER certificate. */
    public Pkcs11Attribute getValueAttributeValue(Pkcs11Session session) {
        return getAttributeValue(session, Pkcs11AttributeType.CKA_VALUE);
    }
}
