// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.rutoken.main;

import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;

/** Makes the module's slots, tokens and sessions. */
public class RtPkcs11HighLevelFactory {
    public Pkcs11Slot makeSlot(Pkcs11BaseModule module, long id) {
        return new Pkcs11Slot(module, id);
    }

    public Pkcs11Token makeToken(Pkcs11Slot slot) {
        return new Pkcs11Token(slot);
    }

    public Pkcs11Session makeSession(Pkcs11Token token, long handle) {
        return new Pkcs11Session(token, handle);
    }
}
