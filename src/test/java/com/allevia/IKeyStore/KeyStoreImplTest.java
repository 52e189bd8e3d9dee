package com.allevia.IKeyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreImplTest {
    @Before
    public void clean() {
        delete(new File("cprocsp"));
    }

    /** A container key saved with a password is answered only for it; one saved without needs none. */
    @Test
    public void containerPasswordRule() throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", bc);
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Key store test");
        Certificate[] chain = {new JcaX509CertificateConverter().setProvider(bc).getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                        .build(new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider(bc).build(keys.getPrivate())))};

        KeyStoreImpl.MY.setKeyEntry("open", keys.getPrivate(), chain);
        KeyStoreImpl.MY.getKeyStore().setKeyEntry("locked", keys.getPrivate(), "secret".toCharArray(), chain);

        KeyStore my = KeyStoreImpl.MY.getKeyStore();
        assertEquals(keys.getPrivate(), KeyStoreImpl.MY.getKey("open"));
        assertEquals(keys.getPrivate(), ((JCPPrivateKeyEntry) my.getEntry("locked",
                new KeyStore.PasswordProtection("secret".toCharArray()))).getPrivateKey());
        for (char[] wrong : new char[][] {new char[0], "wrong".toCharArray()}) {
            try {
                my.getKey("locked", wrong);
                fail("answered without its password");
            } catch (UnrecoverableKeyException expected) {
            }
        }

        KeyStoreImpl.MY.deleteEntry("locked");
        assertNull(KeyStoreImpl.MY.getKeyStore().getCertificate("locked"));
        assertEquals("open", KeyStoreImpl.MY.getCertificateAlias(chain[0]));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
