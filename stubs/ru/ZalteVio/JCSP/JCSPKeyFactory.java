// Stand-in for the JCSP KeyFactory: answers PrivateKeyInterface for container keys; hands every other request on.
package ru.ZalteVio.JCSP;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import ru.ZalteVio.JCP.Key.PrivateKeyInterface;

/**
 * getKeySpec(key, PrivateKeyInterface.class) answers isExportable() from the masks.key of the container
 * the key was read from (a key from no container is exportable). Everything else goes to the provider
 * that would serve the algorithm without JCSP (so the platform's own RSA and EC stay as they were),
 * or to BouncyCastle when no other provider has it.
 */
final class JCSPKeyFactory extends KeyFactorySpi {
    private static final Map<Key, File> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final String algorithm;

    JCSPKeyFactory(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Notes the container a key answered by HDImageStore came from. An equal key already noted is
     * removed first, so the entry is held by the newest key object, not one that may be collected.
     */
    static void remember(Key key, File container) {
        CONTAINERS.remove(key);
        CONTAINERS.put(key, container);
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        return next().generatePublic(keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        return next().generatePrivate(keySpec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        if (keySpec == PrivateKeyInterface.class) {
            File container = CONTAINERS.get(key);
            boolean exportable = container == null || !"0".equals(HDImageStore.text(container, HDImageStore.EXPORTABLE));
            return keySpec.cast((PrivateKeyInterface) () -> exportable);
        }
        return next().getKeySpec(key, keySpec);
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return next().translateKey(key);
    }

    private KeyFactory next() {
        try {
            for (Provider provider : Security.getProviders()) {
                if (!(provider instanceof JCSP) && provider.getService("KeyFactory", algorithm) != null) {
                    return KeyFactory.getInstance(algorithm, provider);
                }
            }
            return KeyFactory.getInstance(algorithm, JCSP.bouncyCastle());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
