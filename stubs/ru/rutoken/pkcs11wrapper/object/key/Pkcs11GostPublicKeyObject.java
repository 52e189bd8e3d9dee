// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.key;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public abstract class Pkcs11GostPublicKeyObject extends Pkcs11Object {
    protected Pkcs11GostPublicKeyObject(long handle) {
        super(handle);
    }

    public Pkcs11Attribute getIdAttributeValue(Pkcs11Session session) {
        return getAttributeValue(session, Pkcs11AttributeType.CKA_ID);
    }
}
