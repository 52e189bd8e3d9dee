package com.allevia.provider;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Provider;
import java.security.Security;

import ru.ZalteVio.JCSP.JCSP;

/**
 * Installs the JCSP provider first in the provider list (before BouncyCastle, and before the
 * platform's own key factories) and keeps its folders under cprocsp/ in the working directory.
 */
public class CspProvider {
    public static final String PROVIDER_NAME = "JCSP";

    private static final CspProvider INSTANCE = new CspProvider();

    private CspProvider() {
    }

    public static CspProvider getInstance() {
        return INSTANCE;
    }

    public void initProviders(Context context) {
        initProviders();
    }

    /** Installs the provider once; the configuration folders are made again if they were removed. */
    public synchronized void initProviders() {
        Provider installed = Security.getProvider(PROVIDER_NAME);
        if (installed == null || installed.getClass() != JCSP.class) {
            Security.removeProvider(PROVIDER_NAME);
            Security.insertProviderAt(new JCSP(), 1);
        }
        try {
            JCSP.userKeysDir().mkdirs();
            File licenseIni = new File("cprocsp" + File.separator + "etc" + File.separator + "license.ini");
            if (!licenseIni.exists() && (licenseIni.getParentFile().isDirectory() || licenseIni.getParentFile().mkdirs())) {
                try (FileWriter writer = new FileWriter(licenseIni)) {
                    writer.write("[License]\nProductID = \"\"\n");
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not set up cprocsp: " + e, e);
        }
    }
}
