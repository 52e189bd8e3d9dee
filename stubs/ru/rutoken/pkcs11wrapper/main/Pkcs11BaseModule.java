// Stand-in for ru.rutoken.pkcs11wrapper (not served by a reachable registry): called members only.
package ru.rutoken.pkcs11wrapper.main;

import java.util.ArrayList;
import java.util.List;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11AttributeFactory;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory;

/** The high-level entry point: the module's slots over the library's API. */
public class Pkcs11BaseModule {
    private final RtPkcs11Api mApi;
    private final RtPkcs11HighLevelFactory mHighLevelFactory;
    private final Pkcs11AttributeFactory mAttributeFactory = new Pkcs11AttributeFactory();

    public Pkcs11BaseModule(RtPkcs11Api api, RtPkcs11HighLevelFactory highLevelFactory) {
        mApi = api;
        mHighLevelFactory = highLevelFactory;
    }

    public RtPkcs11Api getApi() {
        return mApi;
    }

    public RtPkcs11HighLevelFactory getHighLevelFactory() {
        return mHighLevelFactory;
    }

    public Pkcs11AttributeFactory getAttributeFactory() {
        return mAttributeFactory;
    }

    public void initializeModule() {
        mApi.C_Initialize();
    }

    public List<Pkcs11Slot> getSlotList(boolean tokenPresent) {
        List<Pkcs11Slot> slots = new ArrayList<>();
        for (long id : mApi.C_GetSlotList(tokenPresent)) {
            slots.add(mHighLevelFactory.makeSlot(this, id));
        }
        return slots;
    }

    /** The slot of the next slot event; null when dontBlock is set and there is none. */
    public Pkcs11Slot waitForSlotEvent(boolean dontBlock) {
        Long id = mApi.C_WaitForSlotEvent(dontBlock);
        return id == null ? null : mHighLevelFactory.makeSlot(this, id);
    }
}
