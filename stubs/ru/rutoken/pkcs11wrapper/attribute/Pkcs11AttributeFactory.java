// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.attribute;

import com.sun.jna.Native;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;

/** Makes attributes for search templates. */
public class Pkcs11AttributeFactory {
    public Pkcs11Attribute makeAttribute(Pkcs11AttributeType type, byte[] value) {
        return new Pkcs11Attribute(type, value);
    }

    /** A CK_ULONG value, as the platform's native long. */
    public Pkcs11Attribute makeAttribute(Pkcs11AttributeType type, long value) {
        ByteBuffer buffer = ByteBuffer.allocate(Native.LONG_SIZE).order(ByteOrder.nativeOrder());
        if (Native.LONG_SIZE == 8) {
            buffer.putLong(value);
        } else {
            buffer.putInt((int) value);
        }
        return new Pkcs11Attribute(type, buffer.array());
    }
}
