// Stand-in for the ZalteVio CAdES provider's time-stamp client: RFC 3161 over HTTP POST with BouncyCastle's TSP classes.
package ru.ZalteVio.CAdES;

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

import ru.ZalteVio.CAdES.exception.CAdESException;

final class TspClient {

    private static final SecureRandom RANDOM = new SecureRandom();

    private TspClient() {
    }

    /** A time-stamp token over the digestOid digest of data; any failure or refusal throws. */
    static TimeStampToken getToken(String url, String digestOid, byte[] data) throws CAdESException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(new ASN1ObjectIdentifier(digestOid),
                    CAdESSignature.digest(digestOid, data), BigInteger.valueOf(RANDOM.nextLong()));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getEncoded());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new CAdESException("Time-stamp server " + url + " answered HTTP " + connection.getResponseCode(),
                        null, CAdESSignature.ERR_TSP);
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new CAdESException("Time-stamp server " + url + " refused: " + response.getStatusString(),
                        null, CAdESSignature.ERR_TSP);
            }
            return response.getTimeStampToken();
        } catch (CAdESException e) {
            throw e;
        } catch (Exception e) {
            throw new CAdESException("Time-stamp request to " + url + " failed: " + e, e, CAdESSignature.ERR_TSP);
        }
    }
}
