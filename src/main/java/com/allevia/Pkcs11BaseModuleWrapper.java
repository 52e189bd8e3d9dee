package com.allevia;

import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory;

/** The PKCS#11 module over the loaded rtpkcs11ecp library (see RtPkcs11Library). */
public class Pkcs11BaseModuleWrapper extends Pkcs11BaseModule {

    /**
     * @param rtPkcs11 the loaded library; every call reaches it through api
     */
    public Pkcs11BaseModuleWrapper(RtPkcs11 rtPkcs11, RtPkcs11Api api, RtPkcs11HighLevelFactory highLevelFactory) {
        super(api, highLevelFactory);
    }
}
