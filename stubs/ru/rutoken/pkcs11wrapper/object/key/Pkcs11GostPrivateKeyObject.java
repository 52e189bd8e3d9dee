// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.key;

import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public abstract class Pkcs11GostPrivateKeyObject extends Pkcs11Object {
    protected Pkcs11GostPrivateKeyObject(long handle) {
        super(handle);
    }
}
