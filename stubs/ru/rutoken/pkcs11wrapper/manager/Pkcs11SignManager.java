// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.manager;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public class Pkcs11SignManager {
    private final Pkcs11Session mSession;

    public Pkcs11SignManager(Pkcs11Session session) {
        mSession = session;
    }

    /** C_SignInit, then C_Sign over data. */
    public byte[] signAtOnce(byte[] data, Pkcs11Mechanism mechanism, Pkcs11Object key) {
        mSession.getApi().C_SignInit(mSession.getSessionHandle(), mechanism.getType(), key.getHandle());
        return mSession.getApi().C_Sign(mSession.getSessionHandle(), data);
    }
}
