// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;

public class Pkcs11Token {
    private final Pkcs11Slot mSlot;

    public Pkcs11Token(Pkcs11Slot slot) {
        mSlot = slot;
    }

    public Pkcs11Slot getSlot() {
        return mSlot;
    }

    public Pkcs11TokenInfo getTokenInfo() {
        return new Pkcs11TokenInfo(mSlot.getModule().getApi().C_GetTokenInfo(mSlot.getId()));
    }

    public Pkcs11Session openSession(boolean rwSession) {
        long handle = mSlot.getModule().getApi().C_OpenSession(mSlot.getId(), rwSession);
        return mSlot.getModule().getHighLevelFactory().makeSession(this, handle);
    }
}
