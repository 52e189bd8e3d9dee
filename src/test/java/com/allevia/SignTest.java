/*
 * Exercises the Sign native module end to end: CMS signing, co-signing, verifying, signer info,
 * extracting attached content, time stamps from a local TSA and through a proxy, proxy settings
 * and refusals. setUp wipes the cprocsp and work folders, writes the source document, initialises
 * the providers and builds a test CA with two signers. Signer "one" is imported as a PFX through
 * the Cert module. Signer "two" is set straight into the MY key store under a password, and the CA
 * is saved to ROOT. Every module call goes through ok or err, which wait for the reply and assert
 * success or failure.
 */
package com.allevia;

import static com.allevia.TestHost.err;
import static com.allevia.TestHost.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.provider.CspProvider;
import com.facebook.react.bridge.JavaOnlyMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tsa.TsaServer;

@RunWith(RobolectricTestRunner.class)
public class SignTest {
    /**
     * The document content: signWithoutIssuerSerial signs these same bytes, and the unSign output
     * is compared with them.
     */
    private static final byte[] DATA = "A document to sign".getBytes(StandardCharsets.UTF_8);
    /**
     * Work folder relative to the working directory; setUp deletes and recreates it before each
     * test.
     */
    private static final String DIR = "signwork/";
    private static final String SOURCE = DIR + "doc.txt";

    private Sign sign;
    private KeyPair one;
    private X509Certificate oneCert;

    @Before
    public void setUp() throws Exception {
        // Deleting cprocsp and the work folder gives each test empty folders; initProviders then
        // runs against that state.
        TestHost.deleteTree(new File("cprocsp"));
        TestHost.deleteTree(new File(DIR));
        new File(DIR).mkdirs();
        Files.write(new File(SOURCE).toPath(), DATA);
        CspProvider.getInstance().initProviders();
        Cert cert = TestHost.module(Cert.class);
        sign = TestHost.module(Sign.class);
        // Both signer certificates are issued by this one CA, which is saved into ROOT at the end
        // of setUp.
        KeyPair caKeys = TestPki.gostKeyPair();
        X509Certificate ca = TestPki.selfSigned("Test CA", caKeys);
        one = TestPki.gostKeyPair();
        KeyPair two = TestPki.gostKeyPair();
        oneCert = TestPki.issue("Signer One", one.getPublic(), ca, caKeys.getPrivate(), false, null);
        X509Certificate twoCert = TestPki.issue("Signer Two", two.getPublic(), ca, caKeys.getPrivate(), false, null);
        // The PFX holds key "one" with oneCert and the CA, protected with the same password that
        // pfxImport receives next.
        String pfx = TestPki.base64(TestPki.pfx("one", one.getPrivate(), "pfx", oneCert, ca));
        assertEquals(true, ok(r -> cert.pfxImport(pfx, "pfx", r)));
        // Key "two" is written directly into the MY key store with its chain and an entry
        // password; signing with it must pass that password in the options, as
        // coSignAddsSecondSigner does.
        KeyStoreImpl.MY.getKeyStore().setKeyEntry("two", two.getPrivate(), "secret".toCharArray(), new Certificate[] {twoCert, ca});
        new Utils().saveCertToStore(ca, "ROOT");
    }

    @Test
    public void signVerifyInfoUnsign() throws Exception {
        // The attached signature is DER and the detached one Base64, so both encodings pass
        // through sign and verify.
        assertEquals(true, ok(r -> sign.sign("", SOURCE, DIR + "att.sig", options("one", "DER", false, ""), r)));
        assertEquals(true, ok(r -> sign.sign("", SOURCE, DIR + "det.sig", options("one", "BASE64", true, ""), r)));
        // An attached signature verifies with an empty source path; the detached one is given the
        // source file.
        assertEquals(true, ok(r -> sign.verify(DIR + "att.sig", "", "DER", r)));
        assertEquals(true, ok(r -> sign.verify(DIR + "det.sig", SOURCE, "BASE64", r)));
        // Base64 is read as every module reads it: PEM lines around it are allowed.
        Files.writeString(new File(DIR + "det.pem").toPath(), "-----BEGIN CMS-----\n"
                + Files.readString(new File(DIR + "det.sig").toPath()) + "\n-----END CMS-----\n");
        assertEquals(true, ok(r -> sign.verify(DIR + "det.pem", SOURCE, "BASE64", r)));
        // A signing-certificate-v2 may leave out the issuer and serial.
        Files.write(new File(DIR + "noserial.sig").toPath(), signWithoutIssuerSerial());
        // The externally built signature is DER and attached, so it too is verified with an empty
        // source path.
        assertEquals(true, ok(r -> sign.verify(DIR + "noserial.sig", "", "DER", r)));
        assertEquals(false, ok(r -> sign.isDetachedSignMessage(DIR + "att.sig", "DER", r)));
        assertEquals(true, ok(r -> sign.isDetachedSignMessage(DIR + "det.sig", "BASE64", r)));

        // getSignInfo answers a JSON string. A plain CAdES-BES signer carries signingTime but no
        // signatureTimestamp.
        JSONObject info = new JSONObject((String) ok(r -> sign.getSignInfo(DIR + "det.sig", SOURCE, "BASE64", r)));
        assertEquals(true, info.getBoolean("detached"));
        JSONObject signer = info.getJSONArray("signers").getJSONObject(0);
        assertEquals("CN=Signer One", signer.getString("subject"));
        assertTrue(signer.has("signingTime") && !signer.has("signatureTimestamp"));

        // unSign writes the attached content out, and it must equal DATA byte for byte; for the
        // detached signature, which holds no content, unSign must answer an error.
        assertEquals(true, ok(r -> sign.unSign(DIR + "att.sig", "DER", DIR + "out.txt", r)));
        assertArrayEquals(DATA, Files.readAllBytes(new File(DIR + "out.txt").toPath()));
        assertNotNull(err(r -> sign.unSign(DIR + "det.sig", "BASE64", DIR + "out2.txt", r)));
    }

    /** The second key is kept with a password, so it is opened through its entry. */
    @Test
    public void coSignAddsSecondSigner() throws Exception {
        // Each case is {file, encoding, detached}. The third entry is parsed as a boolean, so both
        // the attached DER form and the detached Base64 form are co-signed.
        String[][] cases = {{"att.sig", "DER", "false"}, {"det.sig", "BASE64", "true"}};
        for (String[] c : cases) {
            String path = DIR + c[0];
            boolean detached = Boolean.parseBoolean(c[2]);
            assertEquals(true, ok(r -> sign.sign("", SOURCE, path, options("one", c[1], detached, ""), r)));
            // coSign gets the same source, path, encoding and detachment as the first signature,
            // plus options for key "two" with its entry password.
            assertEquals(true, ok(r -> sign.coSign("", SOURCE, path, c[1], detached, options("two", c[1], detached, "secret"), r)));
            assertEquals(true, ok(r -> sign.verify(path, SOURCE, c[1], r)));
            JSONArray signers = new JSONObject((String) ok(r -> sign.getSignInfo(path, SOURCE, c[1], r))).getJSONArray("signers");
            // The co-signer is listed second, at index 1, after the original signer.
            assertEquals(2, signers.length());
            assertEquals("CN=Signer Two", signers.getJSONObject(1).getString("subject"));
        }
    }

    @Test
    public void cadesTWithTimeStamps() throws Exception {
        // CAdES-T through a local TSA started on port 0, that is any free port, asking for both a
        // signature time stamp and a content time stamp.
        JavaOnlyMap options = options("one", "DER", false, "");
        options.putString("signStandart", "CAdES-T");
        options.putString("addressOfTsp", TsaServer.start(0));
        options.putBoolean("signTimestamp", true);
        options.putBoolean("signTimestampData", true);
        assertEquals(true, ok(r -> sign.sign("", SOURCE, DIR + "t.sig", options, r)));
        assertEquals(true, ok(r -> sign.verify(DIR + "t.sig", "", "DER", r)));
        JSONObject signer = new JSONObject((String) ok(r -> sign.getSignInfo(DIR + "t.sig", "", "DER", r)))
                .getJSONArray("signers").getJSONObject(0);
        // Both time stamps requested above must appear on the signer.
        assertTrue(signer.has("signatureTimestamp") && signer.has("contentTimestamp"));

        int closedPort;
        // Binding port 0 on loopback and closing the socket at the end of the try yields a port
        // with no listener, so the TSA request below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        options.putString("addressOfTsp", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/");
        // Only the signature time stamp is still requested, and its request to the closed port
        // must fail with Connection refused.
        options.putBoolean("signTimestampData", false);
        assertTrue(err(r -> sign.sign("", SOURCE, DIR + "t2.sig", options, r)).contains("Connection refused"));

        // Through a proxy that asks for credentials, it gets its own password, not the key's.
        AtomicReference<String> credentials = new AtomicReference<>();
        // A local HTTP server acts as the proxy. Without Proxy-Authorization it answers 407 with a
        // Basic challenge; with the header it keeps the decoded credentials and answers 502.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            if (authorization == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            } else {
                // substring(6) drops the "Basic " prefix before Base64 decoding, leaving
                // "login:password".
                credentials.set(new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8));
            }
            // A response length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(authorization == null ? 407 : 502, -1);
            exchange.close();
        });
        proxy.start();
        try {
            JavaOnlyMap proxied = options("two", "DER", false, "secret");
            proxied.putString("signStandart", "CAdES-T");
            // The TSA address is reached only through the proxy, so the sign call's error must
            // carry the proxy's 502.
            proxied.putString("addressOfTsp", "http://tsa.test/");
            proxied.putBoolean("signTimestamp", true);
            proxied.putString("proxyServerUrl", "http://" + proxy.getAddress().getHostString() + ":" + proxy.getAddress().getPort());
            proxied.putString("login", "user");
            proxied.putString("proxyPassword", "proxy-pw");
            assertTrue(err(r -> sign.sign("", SOURCE, DIR + "t3.sig", proxied, r)).contains("502"));
        } finally {
            proxy.stop(0);
        }
        assertEquals("user:proxy-pw", credentials.get());
    }

    @Test
    public void setProxy() throws Exception {
        // setProxy changes JVM-wide system properties and the default Authenticator, so finally
        // disables the proxy even when an assertion fails.
        try {
            assertEquals(true, ok(r -> sign.setProxy("http://proxy.test:3128", "", "", r)));
            // One URL sets both the https and http properties; an empty login and password leave
            // no default Authenticator.
            assertEquals("proxy.test", System.getProperty("https.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
            assertNull(Authenticator.getDefault());
            assertEquals(true, ok(r -> sign.setProxy("http://proxy.test:3128", "user", "pw", r)));
            assertNotNull(Authenticator.getDefault());
        } finally {
            ProxySettings.disableProxy();
        }
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    public void refusals() throws Exception {
        // The alias is a real signer in MY, so this refusal comes from the ADDRESSBOOK category
        // alone.
        JavaOnlyMap notMy = options("one", "DER", false, "");
        ((JavaOnlyMap) notMy.getMap("signCert")).putString("category", "ADDRESSBOOK");
        assertTrue(err(r -> sign.sign("", SOURCE, DIR + "a.sig", notMy, r)).contains("The certificate is not in the store 'MY'."));
        assertTrue(err(r -> sign.sign("", SOURCE, DIR + "a.sig", options("nobody", "DER", false, ""), r))
                .contains("The private key or certificate 'nobody' was not found"));
        // The source file is missing, so coSign must fail on it before any signature file matters.
        assertTrue(err(r -> sign.coSign("", DIR + "missing.txt", DIR + "a.sig", "DER", true, options("two", "DER", true, "secret"), r))
                .contains("Source file not found"));

        // A detached DER signature of the original text; overwriting the source afterwards makes
        // verify fail with a message that mentions the digest.
        assertEquals(true, ok(r -> sign.sign("", SOURCE, DIR + "det.sig", options("one", "DER", true, ""), r)));
        Files.write(new File(SOURCE).toPath(), "A document tampered".getBytes(StandardCharsets.UTF_8));
        assertTrue(err(r -> sign.verify(DIR + "det.sig", SOURCE, "DER", r)).contains("digest"));

        // A tempLicense time one second in the past, written to the license preferences, makes the
        // next sign call fail with a license error. This runs last, after every other call in the
        // test.
        RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putLong("tempLicense", System.currentTimeMillis() - 1000).commit();
        assertTrue(err(r -> sign.sign("", SOURCE, DIR + "b.sig", options("one", "DER", false, ""), r))
                .contains("A license error has occurred"));
    }

    /** An attached CAdES-BES by "one" whose signing-certificate-v2 gives only the certificate hash. */
    private byte[] signWithoutIssuerSerial() throws Exception {
        // The ESSCertIDv2 has only a GOST 2012-256 hash algorithm and the hash of oneCert's
        // encoding, with no issuerSerial.
        ESSCertIDv2 id = new ESSCertIDv2(new AlgorithmIdentifier(RosstandartObjectIdentifiers.id_tc26_gost_3411_12_256),
                MessageDigest.getInstance("GOST3411-2012-256", "BC").digest(oneCert.getEncoded()));
        // DefaultSignedAttributeTableGenerator adds content type, message digest and signing time
        // to this table, which holds only the signing-certificate-v2 attribute.
        AttributeTable attributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(new SigningCertificateV2(id))));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
                .build(new JcaContentSignerBuilder("GOST3411WITHECGOST3410-2012-256").setProvider("BC").build(one.getPrivate()), oneCert));
        // Only oneCert is embedded in the signature, not the CA.
        generator.addCertificates(new JcaCertStore(List.of(oneCert)));
        // Passing true encapsulates DATA in the signed data, which makes the signature attached.
        return generator.generate(new CMSProcessableByteArray(DATA), true).getEncoded();
    }

    /**
     * Default options for one signer: CAdES-BES, no TSA, no time stamps and no proxy. Callers
     * change entries on the returned map, including the nested signCert map.
     */
    private static JavaOnlyMap options(String alias, String encoding, boolean detached, String password) {
        JavaOnlyMap cert = new JavaOnlyMap();
        cert.putString("alias", alias);
        cert.putString("category", "MY");
        cert.putString("store", "HDIMAGE");
        JavaOnlyMap options = new JavaOnlyMap();
        options.putMap("signCert", cert);
        options.putString("signEncoding", encoding);
        options.putString("signStandart", "CAdES-BES");
        options.putString("addressOfTsp", "");
        options.putBoolean("isDetached", detached);
        options.putBoolean("signTimestamp", false);
        options.putBoolean("signTimestampData", false);
        options.putString("password", password);
        options.putString("proxyServerUrl", "");
        options.putString("login", "");
        return options;
    }
}
