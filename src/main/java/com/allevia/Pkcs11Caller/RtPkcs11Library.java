/*
 * Loads the Rutoken PKCS#11 native library through JNA on first use and exposes it as one
 * process-wide Pkcs11BaseModuleWrapper. The first getInstance call loads the library, builds the
 * low-level and high-level API objects, stores the wrapper and returns it. Later calls return the
 * stored wrapper.
 */
package com.allevia.Pkcs11Caller;

import com.allevia.Pkcs11BaseModuleWrapper;
import com.sun.jna.Native;

import ru.rutoken.pkcs11jna.RtPkcs11;
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelApi;
import ru.rutoken.pkcs11wrapper.rutoken.lowlevel.jna.RtPkcs11JnaLowLevelFactory;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Api;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11HighLevelFactory;

/**Object wrapper Pkcs11BaseModuleWrapper
 * */
public class RtPkcs11Library {

    /**
     * Private, so instances come only from getInstance.
     */
    private RtPkcs11Library() {}

    private static volatile Pkcs11BaseModuleWrapper instance;

    /**
     * The method is synchronized on the class, and creation also locks
     * Pkcs11BaseModuleWrapper.class, so two threads cannot both load the library.
     */
    public synchronized static Pkcs11BaseModuleWrapper getInstance() {
        Pkcs11BaseModuleWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (Pkcs11BaseModuleWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // JNA binds the shared library rtpkcs11ecp to the RtPkcs11 interface; if
                    // loading throws, instance stays null and a later call tries again.
                    RtPkcs11 rtPkcs11 = Native.load("rtpkcs11ecp", RtPkcs11.class);
                    RtPkcs11Api rtPkcs11Api = new RtPkcs11Api(new RtPkcs11JnaLowLevelApi(rtPkcs11,  new RtPkcs11JnaLowLevelFactory()));

                    return instance = new Pkcs11BaseModuleWrapper(
                            rtPkcs11,
                            rtPkcs11Api,
                            new RtPkcs11HighLevelFactory()
                    );
                }
            }
        }
        return localInstance;
    }
}
