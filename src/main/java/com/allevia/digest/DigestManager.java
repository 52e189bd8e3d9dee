package com.allevia.digest;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Digests by algorithm OID (GOST R 34.11-2012, SHA-2, ...), computed by BouncyCastle. */
public class DigestManager {

    private static final Provider BC = new BouncyCastleProvider();

    /** Reads the stream to its end; the caller closes it. */
    public byte[] digest(InputStream in, String algOid) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance(algOid, BC);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            md.update(buffer, 0, n);
        }
        return md.digest();
    }

    public byte[] digest(byte[] data, String algOid) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algOid, BC).digest(data);
    }
}
