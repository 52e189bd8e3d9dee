// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.main;

import java.io.Closeable;

import ru.rutoken.pkcs11wrapper.manager.Pkcs11DecryptionManager;
import ru.rutoken.pkcs11wrapper.manager.Pkcs11ObjectManager;
import ru.rutoken.pkcs11wrapper.manager.Pkcs11SignManager;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;

public class Pkcs11Session implements Closeable {
    private final Pkcs11Token mToken;
    private final long mHandle;
    private final Pkcs11ObjectManager mObjectManager = new Pkcs11ObjectManager(this);
    private final Pkcs11SignManager mSignManager = new Pkcs11SignManager(this);
    private final Pkcs11DecryptionManager mDecryptionManager = new Pkcs11DecryptionManager(this);

    public Pkcs11Session(Pkcs11Token token, long handle) {
        mToken = token;
        mHandle = handle;
    }

    public Pkcs11Token getToken() {
        return mToken;
    }

    public long getSessionHandle() {
        return mHandle;
    }

    public Pkcs11ObjectManager getObjectManager() {
        return mObjectManager;
    }

    public Pkcs11SignManager getSignManager() {
        return mSignManager;
    }

    public Pkcs11DecryptionManager getDecryptionManager() {
        return mDecryptionManager;
    }

    /** Logs the token's user in (CKU_USER). */
    public void login(String pin) {
        // Only the CKU_USER user type can log in here, because RtPkcs11Api.C_Login in this stub
        // fixes it. PKCS#11 also defines CKU_SO and CKU_CONTEXT_SPECIFIC logins, which cannot be
        // made through this class.
        getApi().C_Login(mHandle, pin);
    }

    public void logout() {
        getApi().C_Logout(mHandle);
    }

    @Override
    public void close() {
        getApi().C_CloseSession(mHandle);
    }

    public RtPkcs11Api getApi() {
        return mToken.getSlot().getModule().getApi();
    }
}
