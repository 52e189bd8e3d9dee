// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.attribute;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

/** An attribute type with its value as the library passes it. */
public class Pkcs11Attribute {
    private final Pkcs11AttributeType mType;
    private final byte[] mValue;

    public Pkcs11Attribute(Pkcs11AttributeType type, byte[] value) {
        mType = type;
        mValue = value;
    }

    public Pkcs11AttributeType getType() {
        return mType;
    }

    public byte[] getByteArrayValue() {
        return mValue;
    }
}
