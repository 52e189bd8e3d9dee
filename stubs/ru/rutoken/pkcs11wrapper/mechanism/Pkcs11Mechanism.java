// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.mechanism;

/** A mechanism without parameter. */
public class Pkcs11Mechanism {
    private final long mType;

    private Pkcs11Mechanism(long type) {
        mType = type;
    }

    /** type: a CKM_ value (pkcs11jna's constants). */
    public static Pkcs11Mechanism make(long type) {
        return new Pkcs11Mechanism(type);
    }

    public long getType() {
        return mType;
    }
}
