// Stand-in for ZalteVio JCP's PrivateKeyInterface: the key spec JCSP's KeyFactory answers for a container key.
package ru.ZalteVio.JCP.Key;

import java.security.spec.KeySpec;

public interface PrivateKeyInterface extends KeySpec {
    /** Whether the container lets the key leave it (e.g. into a PFX). */
    boolean isExportable();
}
