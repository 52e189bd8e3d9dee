package com.allevia;

import static com.allevia.TestHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.TestHost.Reply;
import com.allevia.provider.CspProvider;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MtlsServiceTest {
    private MtlsService mtls;
    private KeyPair caKeys;
    /**
     * The CA that signs both the server and the client certificate.
     */
    private X509Certificate ca;
    private KeyPair serverKeys;
    private X509Certificate server;

    @Before
    public void setUp() throws Exception {
        // The directory is removed before initProviders, so each test begins without files left by
        // an earlier test.
        TestHost.deleteTree(new File("cprocsp"));
        CspProvider.getInstance().initProviders();
        mtls = TestHost.module(MtlsService.class);
        caKeys = TestPki.ecKeyPair();
        ca = TestPki.selfSigned("TLS CA", caKeys);
        serverKeys = TestPki.ecKeyPair();
        // OkHttp checks the host against the subject alternative names only.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new JcaX509CertificateHolder(
                TestPki.issue("127.0.0.1", serverKeys.getPublic(), ca, caKeys.getPrivate(), false, null)));
        // An iPAddress entry, because the request URL uses the literal 127.0.0.1.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        server = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(caKeys.getPrivate())));
        KeyPair clientKeys = TestPki.ecKeyPair();
        X509Certificate client = TestPki.issue("Client", clientKeys.getPublic(), ca, caKeys.getPrivate(), false, null);
        // The client chain is client then CA. The password "1234" is the pin that mtlsRequest must
        // be given to reach this key.
        KeyStoreImpl.MY.getKeyStore().setKeyEntry("client", clientKeys.getPrivate(), "1234".toCharArray(), new Certificate[] {client, ca});
        // With the CA in ROOT the client can accept the server's chain, which the CA issued.
        KeyStoreImpl.ROOT.setCertificateEntry("ca", ca);
    }

    @Test
    public void requestsPresentTheClientCertificate() throws Exception {
        // The server trusts the CA for client certificates and presents its own certificate with
        // the CA as its chain.
        HttpsServer https = serve(TestPki.serverContext(serverKeys.getPrivate(), ca, server, ca));
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/hello";
            // GET gets 200 with the body "GET CN=Client", which proves the client certificate was
            // sent.
            ReadableMap get = (ReadableMap) ok(url, "GET", "1234");
            assertEquals(200, get.getInt("statusCode"));
            assertEquals("GET CN=Client", get.getString("body"));
            // A lowercase "post" is accepted and goes out as POST, so the server answers 201.
            ReadableMap post = (ReadableMap) ok(url, "post", "1234");
            assertEquals(201, post.getInt("statusCode"));
            assertEquals("POST CN=Client", post.getString("body"));
            // failed() returns the rejection message, args[1].
            assertEquals("Unsupported HTTP method: PUT", failed(url, "PUT", "1234"));
            // A wrong pin leaves the key out: the server gets no certificate.
            failed(url, "GET", "0000");
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void serverRefusingTheClientCertificateRejects() throws Exception {
        // The server trusts only the platform's roots, not the client's CA.
        HttpsServer https = serve(TestPki.serverContext(serverKeys.getPrivate(), null, server, ca));
        try {
            // The handshake fails because the server cannot trust the client certificate, so the
            // promise is rejected.
            failed("https://127.0.0.1:" + https.getAddress().getPort() + "/hello", "GET", "1234");
        } finally {
            https.stop(0);
        }
    }

    /** A loopback server that needs a client certificate; it answers the method and the client's subject, 201 to POST. */
    private static HttpsServer serve(SSLContext context) throws Exception {
        // Port 0 lets the system pick a free port, and getAddress() gives it back to the tests.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Starts from the context's default parameters and only makes client
                // authentication mandatory, so a handshake without a certificate fails.
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        https.createContext("/", exchange -> {
            // Element 0 of the peer chain is the client's own certificate.
            X509Certificate peer = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
            byte[] body = (exchange.getRequestMethod() + " " + peer.getSubjectX500Principal().getName()).getBytes(StandardCharsets.UTF_8);
            // The response length is the byte count of the UTF-8 body, and the status is 201 only
            // for POST.
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        return https;
    }

    private Object ok(String url, String method, String pin) throws Exception {
        // call wires a promise to the Reply, and await() blocks until it settles, then returns its
        // arguments.
        Reply reply = call(r -> mtls.mtlsRequest(url, method, pin, r));
        // On a failed check, the message shows the settled arguments.
        assertFalse(Arrays.toString(reply.await()), reply.rejected);
        return reply.await()[0];
    }

    private String failed(String url, String method, String pin) throws Exception {
        Reply reply = call(r -> mtls.mtlsRequest(url, method, pin, r));
        assertTrue(Arrays.toString(reply.await()), reply.rejected);
        // A rejection carries the code at index 0 and the message at index 1.
        assertEquals("MTLS_REQUEST_ERROR", reply.await()[0]);
        return (String) reply.await()[1];
    }
}
