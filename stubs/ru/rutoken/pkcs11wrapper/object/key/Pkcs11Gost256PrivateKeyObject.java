// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.key;

/** A GOST R 34.10-2012 256-bit private key. */
public class Pkcs11Gost256PrivateKeyObject extends Pkcs11GostPrivateKeyObject {
    public Pkcs11Gost256PrivateKeyObject(long handle) {
        super(handle);
    }
}
