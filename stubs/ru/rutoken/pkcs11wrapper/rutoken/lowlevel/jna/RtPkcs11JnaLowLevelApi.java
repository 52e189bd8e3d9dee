// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna;

import ru.rutoken.pkcs11jna.RtPkcs11;

/** The loaded library and the factory of its structures. */
public class RtPkcs11JnaLowLevelApi {
    private final RtPkcs11 mPkcs11;
    private final RtPkcs11JnaLowLevelFactory mLowLevelFactory;

    public RtPkcs11JnaLowLevelApi(RtPkcs11 pkcs11, RtPkcs11JnaLowLevelFactory lowLevelFactory) {
        mPkcs11 = pkcs11;
        mLowLevelFactory = lowLevelFactory;
    }

    public RtPkcs11 getPkcs11() {
        return mPkcs11;
    }

    public RtPkcs11JnaLowLevelFactory getLowLevelFactory() {
        return mLowLevelFactory;
    }
}
