// Stand-in for the CSP provider's configuration and its integrity check.
package ru.ZalteVio.JCSP;

import java.io.File;
import java.security.Security;

public final class CSPConfig {
    private CSPConfig() {
    }

    public static CSPProviderInfo getCSPProviderInfo() {
        return new CSPProviderInfo();
    }

    public static final class CSPProviderInfo {
        public Integrity getIntegrity() {
            return new Integrity();
        }
    }

    public static final class Integrity {
        /** 0 while the "JCSP" provider is installed and its cprocsp/etc folder is there, 1 otherwise. */
        public int check(boolean full) {
            boolean intact = Security.getProvider("JCSP") != null
                    && new File("cprocsp" + File.separator + "etc").isDirectory();
            return intact ? 0 : 1;
        }
    }
}
