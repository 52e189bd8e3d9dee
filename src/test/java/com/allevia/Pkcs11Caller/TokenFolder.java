package com.allevia.Pkcs11Caller;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Writes token folders for the device stand-in (stubs/rtpkcs11ecp) in its token directory,
 * "tokens" in the working directory: a folder there is a plugged token.
 */
public final class TokenFolder {
    public static final File DIR = new File("tokens");

    private TokenFolder() {
    }

    /** A GOST R 34.10-2012 key pair and its self-signed certificate, sharing a CKA_ID on the token. */
    public static final class Key {
        public final KeyPair keyPair;
        public final X509CertificateHolder certificate;
        public final byte[] id;

        Key(KeyPair keyPair, X509CertificateHolder certificate, byte[] id) {
            this.keyPair = keyPair;
            this.certificate = certificate;
            this.id = id;
        }
    }

    /** A 256- or 512-bit key (paramSetA) with a certificate for CN=commonName. */
    public static Key gostKey(String commonName, int bits) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", "BC");
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-" + bits + "-paramSetA"));
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + commonName);
        long now = System.currentTimeMillis();
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
                new Date(now + 86400000L * 365), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-" + bits).setProvider("BC").build(keyPair.getPrivate()));
        byte[] id = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(publicValue(keyPair)), 8);
        return new Key(keyPair, certificate, id);
    }

    /** The bare public key value the token keeps (64 or 128 bytes). */
    public static byte[] publicValue(KeyPair keyPair) throws IOException {
        return ASN1OctetString.getInstance(
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).parsePublicKey()).getOctets();
    }

    /** Plugs a token named by its serial: written beside the directory, then moved in whole. */
    public static File plug(String serial, String label, String pin, Key... keys) throws IOException {
        File staging = new File(DIR.getAbsoluteFile().getParentFile(), "token-" + serial + ".tmp");
        delete(staging);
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
        File folder = new File(DIR, serial);
        if (!staging.renameTo(folder)) {
            throw new IOException("Cannot plug " + folder);
        }
        return folder;
    }

    /** Pulls the token. */
    public static void pull(File folder) {
        delete(folder);
    }

    /** Pulls every token. */
    public static void clear() {
        delete(DIR);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
