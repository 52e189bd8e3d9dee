// Stand-in for the ZalteVio JCSP provider ("JCSP"): its key stores, key factory and folders; BouncyCastle does the work.
package ru.ZalteVio.JCSP;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.security.Provider;
import java.util.function.Supplier;

/**
 * KeyStore "HDImageStore" (the key containers, see HDImageStore), "PFXSTORE" (BouncyCastle's PKCS#12),
 * "ADDRESSBOOK", "ROOT", "CA", "SERVICES" (certificate stores, see CertificateStore), and KeyFactory
 * for the container keys' algorithms (see JCSPKeyFactory). Paths are relative to the working directory.
 */
public final class JCSP extends Provider {
    public static final String PROVIDER_NAME = "JCSP";

    private static final String[] CERTIFICATE_STORES = {"ADDRESSBOOK", "ROOT", "CA", "SERVICES"};
    private static final String[] KEY_ALGORITHMS = {"ECGOST3410-2012", "ECGOST3410", "RSA", "EC"};
    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    public JCSP() {
        super(PROVIDER_NAME, "1.0", "Stand-in for the JCSP provider");
        putService(new SupplierService(this, "KeyStore", "HDImageStore", HDImageStore::new));
        putService(new SupplierService(this, "KeyStore", "PFXSTORE", PKCS12KeyStoreSpi.BCPKCS12KeyStore::new));
        for (String store : CERTIFICATE_STORES) {
            putService(new SupplierService(this, "KeyStore", store, () -> new CertificateStore(new File("cprocsp", store + ".store"))));
        }
        for (String algorithm : KEY_ALGORITHMS) {
            putService(new SupplierService(this, "KeyFactory", algorithm, () -> new JCSPKeyFactory(algorithm)));
        }
    }

    /** The current user's container folder, cprocsp/keys/<user.name>. */
    public static File userKeysDir() {
        return new File("cprocsp" + File.separator + "keys", System.getProperty("user.name"));
    }

    /** BouncyCastle, whether or not it is registered; the provider stand-in's parts all use this one. */
    public static Provider bouncyCastle() {
        return BOUNCY_CASTLE;
    }

    private static final class SupplierService extends Provider.Service {
        private final Supplier<Object> supplier;

        SupplierService(Provider provider, String type, String algorithm, Supplier<Object> supplier) {
            super(provider, type, algorithm, supplier.getClass().getName(), null, null);
            this.supplier = supplier;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return supplier.get();
        }
    }
}
