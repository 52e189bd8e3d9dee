// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.object.key;

/** A GOST R 34.10-2012 512-bit public key. */
public class Pkcs11Gost512PublicKeyObject extends Pkcs11GostPublicKeyObject {
    public Pkcs11Gost512PublicKeyObject(long handle) {
        super(handle);
    }
}
