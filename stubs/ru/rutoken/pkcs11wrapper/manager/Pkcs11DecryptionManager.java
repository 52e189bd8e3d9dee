// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.manager;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.mechanism.Pkcs11Mechanism;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

public class Pkcs11DecryptionManager {
    private final Pkcs11Session mSession;

    public Pkcs11DecryptionManager(Pkcs11Session session) {
        mSession = session;
    }

    /** C_DecryptInit, then C_Decrypt of data. */
    public byte[] decryptAtOnce(byte[] data, Pkcs11Mechanism mechanism, Pkcs11Object key) {
        mSession.getApi().C_DecryptInit(mSession.getSessionHandle(), mechanism.getType(), key.getHandle());
        return mSession.getApi().C_Decrypt(mSession.getSessionHandle(), data);
    }
}
