// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.key;

/** A GOST R 34.10-2012 256-bit public key. */
public class Pkcs11Gost256PublicKeyObject extends Pkcs11GostPublicKeyObject {
    public Pkcs11Gost256PublicKeyObject(long handle) {
        super(handle);
    }
}
