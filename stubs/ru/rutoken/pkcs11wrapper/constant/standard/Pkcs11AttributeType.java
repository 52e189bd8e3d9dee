// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.constant.standard;

import ru.rutoken.pkcs11jna.Pkcs11Constants;

public enum Pkcs11AttributeType {
    CKA_CLASS(Pkcs11Constants.CKA_CLASS),
    CKA_VALUE(Pkcs11Constants.CKA_VALUE),
    CKA_CERTIFICATE_TYPE(Pkcs11Constants.CKA_CERTIFICATE_TYPE),
    CKA_KEY_TYPE(Pkcs11Constants.CKA_KEY_TYPE),
    CKA_ID(Pkcs11Constants.CKA_ID);

    private final long mValue;

    Pkcs11AttributeType(long value) {
        mValue = value;
    }

    public long getAsLong() {
        return mValue;
    }
}
