/*
 * Obtains an RFC 3161 time-stamp token for a file. It hashes the file with the configured digest
 * OID, builds a request with a random 64-bit nonce, POSTs the DER encoding over HTTP, then parses
 * the reply and checks it against the request. The three fields are fixed at construction and read
 * on every call.
 */
package com.allevia.sign;

import com.allevia.digest.DigestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/** An RFC 3161 client: asks the time-stamp server at url over HTTP for a token on a digest. */
public class TimeStampService {

    private final String url;
    /**
     * A dotted OID string. It selects the digest that DigestManager computes and is also named in
     * the request's message imprint, so the two always agree.
     */
    private final String digestOid;
    private final boolean certReq;

    /** certReq asks the server to put its certificate into the token. */
    public TimeStampService(String url, String digestOid, boolean certReq) {
        this.url = url;
        this.digestOid = digestOid;
        this.certReq = certReq;
    }

    /** A token on the digest (by digestOid) of the file's bytes. */
    public TimeStampToken getTimeStampToken(File file) throws Exception {
        // Checked before the file is opened, so a missing address fails without hashing anything.
        if (url == null || url.isEmpty()) {
            throw new Exception("The time-stamp server address is not set.");
        }
        byte[] digest;
        try (InputStream in = new FileInputStream(file)) {
            digest = new DigestManager().digest(in, digestOid);
        }
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(certReq);
        // The nonce is a non-negative random number below 2^64. validate later requires the token
        // to carry the same nonce.
        TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(digestOid), digest,
                new BigInteger(64, new SecureRandom()));

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            // Any status other than 200, redirects included, counts as failure, and the body is
            // not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("The time-stamp server answered HTTP " + connection.getResponseCode());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            // validate throws when a granted token does not match the request, for example a
            // different message imprint or nonce.
            response.validate(request);
            // A response that carries no token, such as a rejection, reaches this check, and its
            // status text goes into the message.
            if (response.getTimeStampToken() == null) {
                throw new Exception("The time-stamp server refused: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } finally {
            // Runs on every path, including when an exception is thrown.
            connection.disconnect();
        }
    }
}
