// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.key;

/** A GOST R 34.10-2012 512-bit private key. */
public class Pkcs11Gost512PrivateKeyObject extends Pkcs11GostPrivateKeyObject {
    public Pkcs11Gost512PrivateKeyObject(long handle) {
        super(handle);
    }
}
