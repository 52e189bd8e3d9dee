/*
 * Tests Pkcs11Manager against a token written as a folder by TokenFolder: it logs in, finds
 * certificates, signs, co-signs, decrypts and removes the token. Sign and Encryption are used to
 * check the results. setUp must run in order: clear old token folders and files, start the
 * providers and modules, build the certificates, put their roots in ROOT, start TokenManager, plug
 * a token under a fresh serial, and poll until the token lists two certificates. tearDown pulls
 * every token and waits for the manager to forget them before stopping it, so the next test sees
 * no leftover token events.
 */
package com.allevia.Pkcs11Caller;

import static com.allevia.TestHost.call;
import static com.allevia.TestHost.err;
import static com.allevia.TestHost.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleOwner;

import com.allevia.Encryption;
import com.allevia.Sign;
import com.allevia.TestHost;
import com.allevia.TestPki;
import com.allevia.Utils;
import com.allevia.provider.CspProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tsa.TsaServer;

@RunWith(RobolectricTestRunner.class)
public class Pkcs11ManagerTest {
    /**
     * The plaintext that is compared byte for byte after the decrypt round trip.
     */
    private static final byte[] DATA = "A document for the token".getBytes(StandardCharsets.UTF_8);
    /**
     * Relative to the working directory. Every path handed to the modules is built on it.
     */
    private static final String DIR = "pkcs11work/";
    private static final String SOURCE = DIR + "doc.txt";
    private static final String PIN = "1234";
    /**
     * The algorithm name passed to encrypt.
     */
    private static final String GOST = "\u0413\u041e\u0421\u0422 28147-89";

    /**
     * A LifecycleOwner with a null lifecycle. It is used only as the argument to TokenManager
     * onStart and onStop.
     */
    private final LifecycleOwner owner = () -> null;
    private Pkcs11Manager manager;
    private Sign sign;
    private Encryption encryption;
    /** Not on the token. */
    private X509Certificate other;
    private X509Certificate tokenCert;
    /** A fresh serial per test: a token folder of the same name could be missed as replugged. */
    private String serial;
    /**
     * Token ids of the two certificates, filled in by the loop at the end of setUp.
     */
    private String alias;
    private String alias512;

    @Before
    public void setUp() throws Exception {
        // Removes every token folder, so no token from an earlier run is plugged when the watcher
        // starts.
        TokenFolder.clear();
        TestHost.deleteTree(new File("cprocsp"));
        TestHost.deleteTree(new File(DIR));
        new File(DIR).mkdirs();
        Files.write(new File(SOURCE).toPath(), DATA);
        CspProvider.getInstance().initProviders();
        manager = TestHost.module(Pkcs11Manager.class);
        sign = TestHost.module(Sign.class);
        encryption = TestHost.module(Encryption.class);

        // Token User's certificate is issued by this CA, while Key 512's certificate is
        // self-signed.
        KeyPair caKeys = TestPki.gostKeyPair();
        X509Certificate ca = TestPki.selfSigned("Token CA", caKeys);
        KeyPair keys = TestPki.gostKeyPair();
        tokenCert = TestPki.issue("Token User", keys.getPublic(), ca, caKeys.getPrivate(), false, null);
        other = TestPki.issue("Other User", TestPki.gostKeyPair().getPublic(), ca, caKeys.getPrivate(), false, null);
        // Built by TokenFolder with a SHA-1 based CKA_ID. The other key below uses the fixed id
        // {1, 2}.
        TokenFolder.Key key512 = TokenFolder.gostKey("Key 512", 512);
        // Both roots that end the chains of the token keys go into the ROOT store.
        new Utils().saveCertToStore(ca, "ROOT");
        new Utils().saveCertToStore(key512.certificate, "ROOT");

        // Keeps the last nine digits of nanoTime. For example, 1234567891234 gives 567891234.
        serial = String.valueOf(System.nanoTime() % 1_000_000_000L);
        // Started before plugging so the watcher is running when the folder appears.
        TokenManager.getInstance().onStart(owner);
        TokenFolder.plug(serial, "Token", PIN, key512,
                new TokenFolder.Key(keys, tokenCert, new byte[] {1, 2}));
        // Waits up to 100 × 100 ms, that is 10 s, for the token to appear with both certificates.
        // There is no assertion here; a timeout shows up later as a null token or a missing alias.
        for (int i = 0; i < 100 && (token() == null || token().getCertificates().size() < 2); i++) {
            Thread.sleep(100);
        }
        // This Certificate is the token's own type from this package. Its friendly name picks
        // which alias each id fills.
        for (Certificate certificate : token().getCertificates()) {
            if (certificate.getSubjectFriendlyName().equals("Token User")) {
                alias = certificate.id();
            } else {
                alias512 = certificate.id();
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // Has to run while TokenManager is still started, because it waits for the manager to drop
        // the token.
        TokenFolder.clearAndSettle();
        TokenManager.getInstance().onStop(owner);
    }

    @Test
    public void tokenJobs() throws Exception {
        // ok() returns the value the promise resolved with.
        assertEquals(true, ok(r -> manager.loginInToken(serial, PIN, r)));
        assertEquals(true, ok(r -> manager.findCertInToken(serial, alias, r)));
        assertEquals(false, ok(r -> manager.findCertInToken(serial, "another", r)));
        assertEquals(true, ok(r -> manager.readCertsFromToken(serial, r)));

        // Attached DER, detached BASE64 and a CAdES-T through the time-stamp server; each verifies.
        assertEquals(true, ok(r -> manager.sign(serial, alias, SOURCE, DIR + "att.sig", "DER", false, "CAdES-BES",
                false, false, null, r)));
        // A detached BASE64 signature with the 512-bit key and no signature type given.
        assertEquals(true, ok(r -> manager.sign(serial, alias512, SOURCE, DIR + "det.sig", "BASE64", true, null,
                null, null, null, r)));
        // Returns the server address that is passed as the time-stamp URL of CAdES-T requests.
        String tsa = TsaServer.start(0);
        assertEquals(true, ok(r -> manager.sign(serial, alias, SOURCE, DIR + "t.sig", "DER", false, "CAdES-T",
                true, false, tsa, r)));
        // An empty source means the content is read from inside the attached signature.
        assertEquals(true, ok(r -> sign.verify(DIR + "att.sig", "", "DER", r)));
        assertEquals(true, ok(r -> sign.verify(DIR + "det.sig", SOURCE, "BASE64", r)));
        assertEquals(true, ok(r -> sign.verify(DIR + "t.sig", "", "DER", r)));
        // The CAdES-T signer info carries a signatureTimestamp entry.
        assertTrue(signers(DIR + "t.sig", "", "DER").getJSONObject(0).has("signatureTimestamp"));

        // Co-signs onto the attached and the detached signature (the content given for it).
        assertEquals(true, ok(r -> manager.coSign(serial, alias512, DIR + "att.sig", "", DIR + "att2.sig", "DER",
                "CAdES-BES", false, false, null, r)));
        // A co-sign on a detached signature needs the original content, so SOURCE is passed.
        assertEquals(true, ok(r -> manager.coSign(serial, alias, DIR + "det.sig", SOURCE, DIR + "det2.sig", "BASE64",
                "CAdES-T", true, false, tsa, r)));
        assertEquals(true, ok(r -> sign.verify(DIR + "att2.sig", "", "DER", r)));
        assertEquals(true, ok(r -> sign.verify(DIR + "det2.sig", SOURCE, "BASE64", r)));
        JSONArray coSigners = signers(DIR + "det2.sig", SOURCE, "BASE64");
        // The first signer is the original Key 512 signer. The second is the new CAdES-T
        // co-signer, which has the timestamp.
        assertEquals("CN=Key 512", coSigners.getJSONObject(0).getString("subject"));
        assertTrue(coSigners.getJSONObject(1).has("signatureTimestamp"));

        // The message is encrypted to the certificate held on the token, so only the token's key
        // can open it.
        assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(tokenCert), SOURCE,
                DIR + "enc", GOST, "BASE64", false, r)));
        assertEquals(true, ok(r -> manager.decrypt(serial, DIR + "enc", "BASE64", DIR + "dec.txt", r)));
        assertArrayEquals(DATA, Files.readAllBytes(new File(DIR + "dec.txt").toPath()));

        // After removal, findCertInToken resolves with a message and false instead of rejecting.
        assertEquals(true, ok(r -> manager.removeTokenByID(serial, r)));
        Object[] find = call(r -> manager.findCertInToken(serial, alias, r)).args;
        assertEquals("No find cert in token", find[0]);
        assertEquals(false, find[1]);
    }

    @Test
    public void refusals() throws Exception {
        // A wrong pin also resolves, with the error text at index 0 and false at index 1.
        Object[] wrongPin = call(r -> manager.loginInToken(serial, "0000", r)).args;
        assertTrue(wrongPin[0].toString().contains("CKR_PIN_INCORRECT"));
        assertEquals(false, wrongPin[1]);
        // Private keys are found only after login.
        assertTrue(err(r -> manager.sign(serial, alias, SOURCE, DIR + "a.sig", "DER", false, null, null, null, null, r))
                .contains("not logged in"));

        // Each call with an unknown id is refused with its own message.
        assertTrue(err(r -> manager.loginInToken("unknown", PIN, r)).contains("No token with id unknown"));
        assertEquals("Read certs from token error", err(r -> manager.readCertsFromToken("unknown", r)));
        assertEquals("removeToken error", err(r -> manager.removeTokenByID("unknown", r)));
        Object[] unknownDecrypt = call(r -> manager.decrypt("unknown", SOURCE, "DER", DIR + "d.txt", r)).args;
        assertTrue(unknownDecrypt[0].toString().contains("No token with id unknown"));
        // decrypt with an unknown id puts the error at index 0 and null at index 1.
        assertNull(unknownDecrypt[1]);

        assertEquals(true, ok(r -> manager.loginInToken(serial, PIN, r)));
        assertEquals(true, ok(r -> manager.sign(serial, alias, SOURCE, DIR + "det.sig", "DER", true, null, null, null,
                null, r)));
        // The earlier sign was detached, so a co-sign with an empty content path is refused.
        assertTrue(err(r -> manager.coSign(serial, alias, DIR + "det.sig", "", DIR + "co.sig", "DER", null, null, null,
                null, r)).contains("Co-sign failed: detached content file is required"));

        // A message for a certificate the token doesn't hold decrypts to nothing.
        assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(other), SOURCE,
                DIR + "enc", GOST, "DER", false, r)));
        // The token holds no key for this recipient, so decrypt gives "not decrypt file" and
        // false.
        Object[] foreign = call(r -> manager.decrypt(serial, DIR + "enc", "DER", DIR + "d.txt", r)).args;
        assertEquals("not decrypt file", foreign[0]);
        assertEquals(false, foreign[1]);
    }

    private Token token() {
        try {
            // getTokenById throws IllegalArgumentException for an id it does not hold. Here that
            // becomes null, so the setUp loop can poll.
            return TokenManager.getInstance().getTokenById(serial);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JSONArray signers(String path, String source, String format) throws Exception {
        // getSignInfo resolves with a JSON string, and its signers array is returned in signer
        // order.
        return new JSONObject((String) ok(r -> sign.getSignInfo(path, source, format, r))).getJSONArray("signers");
    }
}
