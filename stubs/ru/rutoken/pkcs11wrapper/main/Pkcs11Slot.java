// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.main;

public class Pkcs11Slot {
    private final Pkcs11BaseModule mModule;
    private final long mId;

    public Pkcs11Slot(Pkcs11BaseModule module, long id) {
        mModule = module;
        mId = id;
    }

    public Pkcs11BaseModule getModule() {
        return mModule;
    }

    public long getId() {
        return mId;
    }

    /** The token in this slot, whether or not one is present. */
    public Pkcs11Token getToken() {
        return mModule.getHighLevelFactory().makeToken(this);
    }
}
