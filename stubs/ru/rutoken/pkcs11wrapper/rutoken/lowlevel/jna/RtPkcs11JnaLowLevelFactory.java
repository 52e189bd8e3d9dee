// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna;

import com.sun.jna.NativeLong;

import java.util.List;

import ru.rutoken.pkcs11jna.CK_ATTRIBUTE;
import ru.rutoken.pkcs11wrapper.attribute.Pkcs11Attribute;

/** Makes pkcs11jna structures. */
public class RtPkcs11JnaLowLevelFactory {
    /** A template in one block of native memory, as the library reads an array. */
    public CK_ATTRIBUTE[] makeAttributes(List<Pkcs11Attribute> attributes) {
        CK_ATTRIBUTE[] template = (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(Math.max(1, attributes.size()));
        for (int i = 0; i < attributes.size(); i++) {
            template[i].setAttr(new NativeLong(attributes.get(i).getType().getAsLong()),
                    attributes.get(i).getByteArrayValue());
        }
        return template;
    }
}
