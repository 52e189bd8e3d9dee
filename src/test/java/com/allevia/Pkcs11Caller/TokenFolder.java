package com.allevia.Pkcs11Caller;

import static org.junit.Assert.assertTrue;

import com.allevia.TestHost;
import com.allevia.TestPki;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Hex;

/**
 * Writes token folders for the device stand-in (stubs/rtpkcs11ecp) in its token directory,
 * $RTPKCS11ECP_TOKENS or "tokens" in the working directory: a folder there is a plugged token.
 */
public final class TokenFolder {
    private static final String TOKENS = System.getenv("RTPKCS11ECP_TOKENS");
    public static final File DIR = new File(TOKENS == null || TOKENS.isEmpty() ? "tokens" : TOKENS);
    /** Serials of every token plugged so far. */
    private static final Set<String> PLUGGED = ConcurrentHashMap.newKeySet();

    private TokenFolder() {
    }

    /** A GOST R 34.10-2012 key pair and its self-signed certificate, sharing a CKA_ID on the token. */
    public static final class Key {
        public final KeyPair keyPair;
        public final X509Certificate certificate;
        public final byte[] id;

        Key(KeyPair keyPair, X509Certificate certificate, byte[] id) {
            this.keyPair = keyPair;
            this.certificate = certificate;
            this.id = id;
        }
    }

    /** A 256- or 512-bit key (paramSetA) with a certificate for CN=commonName. */
    public static Key gostKey(String commonName, int bits) throws Exception {
        KeyPair keyPair = TestPki.gostKeyPair(bits);
        X509Certificate certificate = TestPki.selfSigned(commonName, keyPair);
        byte[] id = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(publicValue(keyPair)), 8);
        return new Key(keyPair, certificate, id);
    }

    /** The bare public key value the token keeps (64 or 128 bytes). */
    public static byte[] publicValue(KeyPair keyPair) throws IOException {
        return ASN1OctetString.getInstance(
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).parsePublicKey()).getOctets();
    }

    /** Plugs a token named by its serial: written beside the directory, then moved in whole. */
    public static File plug(String serial, String label, String pin, Key... keys) throws Exception {
        File staging = new File(DIR.getAbsoluteFile().getParentFile(), "token-" + serial + ".tmp");
        TestHost.deleteTree(staging);
        staging.mkdirs();
        Files.write(new File(staging, "serial").toPath(), serial.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(staging, "label").toPath(), label.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(staging, "pin").toPath(), pin.getBytes(StandardCharsets.UTF_8));
        for (Key key : keys) {
            String id = Hex.toHexString(key.id);
            Files.write(new File(staging, id + ".cer").toPath(), key.certificate.getEncoded());
            Files.write(new File(staging, id + ".key").toPath(), key.keyPair.getPrivate().getEncoded());
            Files.write(new File(staging, id + ".pub").toPath(), publicValue(key.keyPair));
        }
        DIR.mkdirs();
        PLUGGED.add(serial);
        File folder = new File(DIR, serial);
        if (!staging.renameTo(folder)) {
            throw new IOException("Cannot plug " + folder);
        }
        return folder;
    }

    /** Pulls the token. */
    public static void pull(File folder) {
        TestHost.deleteTree(folder);
    }

    /** Pulls every token. */
    public static void clear() {
        TestHost.deleteTree(DIR);
    }

    /**
     * Pulls every token and waits until the token manager holds none plugged so far and has heard the
     * rest, so no event of theirs reaches a later test; call it while the watcher runs.
     */
    public static void clearAndSettle() throws InterruptedException {
        clear();
        for (int i = 0; i < 100 && PLUGGED.stream().anyMatch(TokenFolder::hasToken); i++) {
            Thread.sleep(100);
        }
        assertTrue("Timed out", PLUGGED.stream().noneMatch(TokenFolder::hasToken));
        Thread.sleep(500);
    }

    /** Whether the token manager holds a token with that id. */
    static boolean hasToken(String id) {
        try {
            TokenManager.getInstance().getTokenById(id);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
