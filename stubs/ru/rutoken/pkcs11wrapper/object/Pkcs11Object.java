// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

/** An object on the token, by its handle; attributes are read through a session. */
public class Pkcs11Object {
    private final long mHandle;

    public Pkcs11Object(long handle) {
        mHandle = handle;
    }

    public long getHandle() {
        return mHandle;
    }

    public Pkcs11Attribute getAttributeValue(Pkcs11Session session, Pkcs11AttributeType type) {
        return new Pkcs11Attribute(type,
                session.getApi().C_GetAttributeValue(session.getSessionHandle(), mHandle, type.getAsLong()));
    }
}
