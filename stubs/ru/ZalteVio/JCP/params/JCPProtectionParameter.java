// Stand-in for ZalteVio JCP's JCPProtectionParameter: a container password, null for none.
package ru.ZalteVio.JCP.params;

import java.security.KeyStore;

public class JCPProtectionParameter extends KeyStore.PasswordProtection {
    public JCPProtectionParameter(char[] password) {
        super(password);
    }
}
