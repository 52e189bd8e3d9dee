package com.allevia.Crls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.concurrent.ConcurrentHashMap;

public final class CrlUtils {

    private CrlUtils() {
    }

    /** The CRLs (DER or PEM) in dir by file name; files that are no CRL and a missing dir are skipped. */
    public static ConcurrentHashMap<String, X509CRL> loadCrlStore(String dir) throws Exception {
        ConcurrentHashMap<String, X509CRL> store = new ConcurrentHashMap<>();
        File[] files = new File(dir).listFiles(File::isFile);
        if (files == null) {
            return store;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                store.put(file.getName(), (X509CRL) factory.generateCRL(in));
            } catch (Exception e) {
                // not a CRL
            }
        }
        return store;
    }
}
