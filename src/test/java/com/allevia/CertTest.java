/*
 * Exercises the Cert module under Robolectric against stores that start empty in every test. Each
 * test builds a small PKI from a self-signed CA and a user certificate it issued. It then drives
 * one Cert job through the TestHost reply helpers. Finally it checks both the value the job
 * answers and its side effects: entries in the KeyStoreImpl stores, the imported-container list,
 * the requests and CRL folders, and files under "outside". Wiping the trees in setUp means no test
 * depends on another's leftovers or on the order tests run in.
 */
package com.allevia;

import static com.allevia.TestHost.call;
import static com.allevia.TestHost.err;
import static com.allevia.TestHost.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.TestHost.Reply;
import com.allevia.provider.CspProvider;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ZalteVio.JCSP.JCSP;

@RunWith(RobolectricTestRunner.class)
public class CertTest {
    private Cert cert;
    /**
     * caKeys signs every certificate issued in these tests, and ca is its self-signed certificate,
     * so each chain ends at a certificate that can sit in ROOT.
     */
    private KeyPair caKeys;
    private KeyPair userKeys;
    private X509Certificate ca;
    private X509Certificate user;

    @Before
    public void setUp() throws Exception {
        // Both trees are deleted before the providers start, so no store entry, container or
        // import list from an earlier test is visible. "outside" is then recreated empty, because
        // the file tests write straight into it without creating the folder.
        TestHost.deleteTree(new File("cprocsp"));
        TestHost.deleteTree(new File("outside"));
        new File("outside").mkdirs();
        CspProvider.getInstance().initProviders();
        cert = TestHost.module(Cert.class);
        caKeys = TestPki.gostKeyPair();
        ca = TestPki.selfSigned("Test CA", caKeys);
        userKeys = TestPki.gostKeyPair();
        // The null last argument is the position where storesChainsAndIssuerDownload passes the
        // address from which the CA certificate is served.
        user = TestPki.issue("User", userKeys.getPublic(), ca, caKeys.getPrivate(), false, null);
    }

    /**
     * Serves the CA's DER from a loopback server and issues a leaf that names that address. It
     * then follows the leaf through its lifecycle: chain status, saving with issuer download,
     * listing, export, deletion, and installation as a DSS certificate.
     */
    @Test
    public void storesChainsAndIssuerDownload() throws Exception {
        byte[] der = ca.getEncoded();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ca.cer", exchange -> {
            // The declared length is exactly the DER size, so the client receives one whole
            // certificate before the exchange closes.
            exchange.sendResponseHeaders(200, der.length);
            exchange.getResponseBody().write(der);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/ca.cer";
            X509Certificate leaf = TestPki.issue("Leaf", userKeys.getPublic(), ca, caKeys.getPrivate(), false, url);
            // At this point the CA is in no store, so chain building for the leaf is reported as
            // 0. After the save below, the same query reports 1.
            assertEquals("[{\"chainBuilding\":0}]", ok(r -> cert.recomputeChainStatus(TestPki.certs(leaf), r)));

            // Only the leaf is passed, with the download flag set to true. The ROOT check that
            // follows shows the CA was fetched from the server and stored there as well.
            assertEquals(true, ok(r -> cert.saveCertToStoreWithDownloadIssuerCerts(b64(leaf), true, "ADDRESSBOOK", r)));
            String alias = KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(leaf);
            assertNotNull(alias);
            assertNotNull(KeyStoreImpl.ROOT.getCertificateAlias(ca));
            assertEquals("[{\"chainBuilding\":1}]", ok(r -> cert.recomputeChainStatus(TestPki.certs(leaf), r)));

            // The first lookup is by the base64 certificate with false, and the second by alias
            // with true. The chain lists the leaf first and the CA second, and the CA entry is
            // categorised as ROOT.
            JSONArray chain = new JSONArray((String) ok(r -> cert.getChainCerts(b64(leaf), "ADDRESSBOOK", "HDIMAGE", false, r)));
            assertEquals(2, chain.length());
            assertEquals("ROOT", chain.getJSONObject(1).getString("category"));
            chain = new JSONArray((String) ok(r -> cert.getChainCerts(alias, "ADDRESSBOOK", "HDIMAGE", true, r)));
            assertEquals("Leaf", chain.getJSONObject(0).getString("subjectFriendlyName"));
            assertTrue(chain.getJSONObject(0).getBoolean("chainBuilding"));

            String base64 = (String) ok(r -> cert.getBase64Cert(alias, "ADDRESSBOOK", "HDIMAGE", r));
            // Decoded with the Android codec that Robolectric supplies, the exported text must
            // match the leaf's DER byte for byte.
            assertArrayEquals(leaf.getEncoded(), android.util.Base64.decode(base64, android.util.Base64.DEFAULT));
            assertEquals(true, ok(r -> cert.deleteCert(alias, "ADDRESSBOOK", "HDIMAGE", r)));
            assertNull(KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(leaf));
            // Once the entry is gone, an unknown store name is refused with the input-data
            // message.
            assertEquals("Incorrect input data.", error(r -> cert.deleteCert(alias, "NOSTORE", "HDIMAGE", r)));

            // The CA is removed from ROOT first, so the assertion after installDssCert shows that
            // this call fetches and reinstalls the issuer itself. The leaf is filed in SERVICES
            // under its thumbprint.
            KeyStoreImpl.ROOT.deleteEntry(KeyStoreImpl.ROOT.getCertificateAlias(ca));
            assertEquals(true, ok(r -> cert.installDssCert(b64(leaf), null, r)));
            assertEquals(Utils.getThumbPrint(leaf.getEncoded()), KeyStoreImpl.SERVICES.getCertificateAlias(leaf));
            assertNotNull(KeyStoreImpl.ROOT.getCertificateAlias(ca));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void saveToFileAndCategory() throws Exception {
        String der = "outside/user.cer";
        // An empty format name writes raw DER.
        assertEquals(true, ok(r -> cert.saveToFile(b64(user), der, "", r)));
        assertArrayEquals(user.getEncoded(), Files.readAllBytes(new File(der).toPath()));
        assertEquals(true, ok(r -> cert.saveToFile(b64(user), der, "BASE64", r)));
        String text = new String(Files.readAllBytes(new File(der).toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.endsWith("-----END CERTIFICATE-----"));
        // Once the end marker is stripped, what remains is base64 text whose line breaks and
        // dashes the MIME decoder skips. It must decode to the original DER.
        assertArrayEquals(user.getEncoded(), Base64.getMimeDecoder().decode(text.replace("-----END CERTIFICATE-----", "")));
        // An unknown format is refused, and the message carries the exception class name as a
        // prefix.
        assertEquals("java.lang.Exception: Incorrect format.", error(r -> cert.saveToFile(b64(user), der, "TXT", r)));

        // The job answers one boolean per category name. The self-signed CA is true for ROOT and
        // for the empty name and false for ADDRESSBOOK, while the issued user certificate gives
        // the reverse.
        JSONObject root = new JSONObject((String) ok(r -> cert.validateCateforyForCert(b64(ca), r)));
        assertTrue(root.getBoolean("ROOT") && root.getBoolean("") && !root.getBoolean("ADDRESSBOOK"));
        JSONObject leaf = new JSONObject((String) ok(r -> cert.validateCateforyForCert(b64(user), r)));
        assertTrue(!leaf.getBoolean("ROOT") && !leaf.getBoolean("") && leaf.getBoolean("ADDRESSBOOK"));
    }

    @Test
    public void pfxImportExportAndContainerInfo() throws Exception {
        // The PFX holds the user key under the alias "imported", with user and ca as its chain.
        String pfx = b64(TestPki.pfx("imported", userKeys.getPrivate(), "secret", user, ca));
        // A wrong password must produce an error before the right password succeeds.
        assertNotNull(error(r -> cert.pfxImport(pfx, "wrong", r)));
        assertEquals(true, ok(r -> cert.pfxImport(pfx, "secret", r)));
        assertEquals("imported", KeyStoreImpl.MY.getCertificateAlias(user));
        // Importing registers exactly one container in the list that importFromJSON reads back.
        // Its serial is the upper-case hex of the certificate serial, and SN holds the issuer
        // name, here "CN=Test CA".
        assertEquals(1, Constants.importFromJSON().size());
        assertEquals("imported", Constants.importFromJSON().get(0).container);
        assertEquals(user.getSerialNumber().toString(16).toUpperCase(), Constants.importFromJSON().get(0).serial);
        assertEquals("CN=Test CA", Constants.importFromJSON().get(0).SN);

        JSONArray info = new JSONArray((String) ok(r -> cert.getCertInfoFromContainer("imported", "", "HDIMAGE", r)));
        assertEquals("User", info.getJSONObject(0).getString("subjectFriendlyName"));
        // A container name with no certificate behind it is refused with this message.
        assertEquals("Container don't have certificate.", error(r -> cert.getCertInfoFromContainer("none", "", "HDIMAGE", r)));

        String path = "outside/export.pfx";
        assertEquals(true, ok(r -> cert.pfxExport("imported", "MY", "HDIMAGE", "pw", path, r)));
        // Reading the export back with the BC PKCS12 keystore and the export password shows that
        // both the certificate and the private key come out under the same alias.
        KeyStore exported = KeyStore.getInstance("PKCS12", "BC");
        try (FileInputStream in = new FileInputStream(path)) {
            exported.load(in, "pw".toCharArray());
        }
        assertEquals(user, exported.getCertificate("imported"));
        assertNotNull(exported.getKey("imported", "pw".toCharArray()));

        // A container whose masks.key is "0" holds a non-exportable key.
        KeyStoreImpl.MY.setKeyEntry("fixed", TestPki.gostKeyPair().getPrivate(), new Certificate[] {ca});
        // setKeyEntry creates the container folder under userKeysDir named after the alias, so
        // this masks.key lives inside the "fixed" container. Export then answers the refusal text
        // together with false.
        Files.write(new File(JCSP.userKeysDir(), "fixed/masks.key").toPath(), "0".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(new Object[] {"Ключ задан как не экспортируемый.", false},
                call(r -> cert.pfxExport("fixed", "MY", "HDIMAGE", "pw", path, r)).args);
    }

    @Test
    public void saveCertFromBase64() throws Exception {
        assertEquals(true, ok(r -> cert.pfxImport(b64(TestPki.pfx("mine", userKeys.getPrivate(), "pw", user)), "pw", r)));
        // The user certificate matches a key held in the "mine" container, so the job reports that
        // alias and the MY store.
        JSONObject mine = new JSONObject((String) ok(r -> cert.saveCertFromBase64(b64(user), r)));
        assertEquals("mine", mine.getString("alias"));
        assertEquals("MY", mine.getString("store"));

        X509Certificate other = TestPki.issue("Other", TestPki.gostKeyPair().getPublic(), ca, caKeys.getPrivate(), false, null);
        // A certificate whose key is in no container is filed in ADDRESSBOOK.
        assertEquals("ADDRESSBOOK", new JSONObject((String) ok(r -> cert.saveCertFromBase64(b64(other), r))).getString("store"));
        assertNotNull(KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(other));
        // The self-signed CA is answered with this message and false, unlike the issued "Other"
        // certificate.
        assertArrayEquals(new Object[] {"Not find private key.", false}, call(r -> cert.saveCertFromBase64(b64(ca), r)).args);

        // A request whose key waits in a MY container takes the certificate issued for it.
        KeyPair pending = TestPki.gostKeyPair();
        // The container holds the pending key together with a self-signed certificate for the same
        // key pair.
        KeyStoreImpl.MY.setKeyEntry("pending", pending.getPrivate(), new Certificate[] {TestPki.selfSigned("Pending", pending)});
        JSONObject request = new JSONObject().put("request", TestPki.pem(TestPki.request("CN=Pending", pending))).put("alias", "pending");
        // The requests file is a JSON array of objects, each pairing a PEM request with the alias
        // of the container that holds its key.
        Files.write(new File(Constants.REQUEST_WITH_KEY).toPath(), new JSONArray().put(request).toString().getBytes(StandardCharsets.UTF_8));
        X509Certificate issued = TestPki.issue("Pending", pending.getPublic(), ca, caKeys.getPrivate(), false, null);
        // For a certificate matching a pending request, the answer is an empty string and the
        // container's certificate is replaced by the issued one.
        assertEquals("", ok(r -> cert.saveCertFromBase64(b64(issued), r)));
        assertEquals(issued, KeyStoreImpl.MY.getKeyStore().getCertificate("pending"));

        // Deleting a MY certificate while the requests file can't be parsed answers its error alone.
        Files.write(new File(Constants.REQUEST_WITH_KEY).toPath(), "{".getBytes(StandardCharsets.UTF_8));
        // Deleting from MY reads the requests file, so truncated JSON makes the job fail with the
        // parser's exception in its message.
        assertTrue(error(r -> cert.deleteCert("mine", "MY", "HDIMAGE", r)).contains("JsonSyntaxException"));
    }

    @Test
    public void servicesCertificates() throws Exception {
        // Saving puts the certificate in SERVICES under the given alias and adds an import-list
        // entry whose store is "services". Deleting by alias removes both, leaving the list empty.
        assertEquals(true, ok(r -> cert.saveServicesCert(b64(user), "dss", r)));
        assertEquals("dss", KeyStoreImpl.SERVICES.getCertificateAlias(user));
        assertEquals("services", Constants.importFromJSON().get(0).store);
        assertEquals(true, ok(r -> cert.deleteServicesCert("dss", r)));
        assertNull(KeyStoreImpl.SERVICES.getCertificateAlias(user));
        assertTrue(Constants.importFromJSON().isEmpty());
    }

    @Test
    public void crlAndRequestFolders() throws Exception {
        // The CRL is signed by the CA and lists the user certificate's serial.
        X509CRL crl = TestPki.crl(ca, caKeys.getPrivate(), user.getSerialNumber());
        Files.write(new File("outside/ca.crl").toPath(), crl.getEncoded());
        assertEquals(true, ok(r -> cert.loadToCrlsFolder("outside/ca.crl", r)));
        // The loaded CRL is copied into USER_CRLS_DIR under its own thumbprint.
        assertTrue(new File(Constants.USER_CRLS_DIR, Utils.getThumbPrint(crl.getEncoded())).isFile());

        write("outside/alice.csr", TestPki.pem(TestPki.request("CN=Alice,O=Org", userKeys)).getBytes(StandardCharsets.US_ASCII));
        assertEquals(true, ok(r -> cert.loadToRequestsFolder("outside/alice.csr", "alice", r)));
        // The file is named after the subject CN ("Alice" from CN=Alice,O=Org), not after the
        // alias argument, and a second load of the same name is refused.
        assertTrue(new File(Constants.REQUESTS_DIR, "Alice").isFile());
        assertEquals("Such file exists.", error(r -> cert.loadToRequestsFolder("outside/alice.csr", "alice", r)));

        // A binary DER request is accepted just as the PEM one is.
        write("outside/bob.der", TestPki.request("CN=Bob", userKeys).getEncoded());
        assertEquals(true, ok(r -> cert.loadToRequestsFolder("outside/bob.der", "bob", r)));
        assertTrue(new File(Constants.REQUESTS_DIR, "Bob").isFile());

        write("outside/evil.csr", TestPki.pem(TestPki.request("CN=../../evil", userKeys)).getBytes(StandardCharsets.US_ASCII));
        // A CN containing "../" segments is refused as input data, and no file named "evil"
        // appears in the working directory.
        assertEquals("java.lang.Exception: Incorrect input data.", error(r -> cert.loadToRequestsFolder("outside/evil.csr", "evil", r)));
        assertFalse(new File("evil").exists());
    }

    @Test
    public void copyContainerAndCertInfo() throws Exception {
        KeyStoreImpl.MY.setKeyEntry("moved", userKeys.getPrivate(), new Certificate[] {user});
        // Moving the container folder out of userKeysDir makes MY lose the entry, which the null
        // alias lookup confirms.
        Files.move(new File(JCSP.userKeysDir(), "moved").toPath(), new File("outside/container").toPath());
        assertNull(KeyStoreImpl.MY.getCertificateAlias(user));
        // Copying the folder back restores both the alias and the private key. A path that is not
        // a directory is refused with the path in the message.
        assertEquals(true, ok(r -> cert.copyContainer("outside/container", r)));
        assertEquals("moved", KeyStoreImpl.MY.getCertificateAlias(user));
        assertNotNull(KeyStoreImpl.MY.getKey("moved"));
        assertEquals("java.lang.Exception: outside/none this is not folder.", error(r -> cert.copyContainer("outside/none", r)));

        // The given alias is echoed back, issuerFriendlyName is the issuer CN, and serialNumber is
        // the upper-case hex serial.
        JSONObject info = new JSONArray((String) ok(r -> cert.getJsonCertInfoFromBase64CertString(b64(user), "a", "ADDRESSBOOK", "HDIMAGE", r)))
                .getJSONObject(0);
        assertEquals("a", info.getString("alias"));
        assertEquals("Test CA", info.getString("issuerFriendlyName"));
        assertEquals(user.getSerialNumber().toString(16).toUpperCase(), info.getString("serialNumber"));
    }

    @Test
    public void getServerCertificate() throws Exception {
        // The TLS server runs on an EC key with a self-signed "localhost" certificate and an
        // ephemeral loopback port.
        KeyPair keys = TestPki.ecKeyPair();
        X509Certificate serverCert = TestPki.selfSigned("localhost", keys);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(TestPki.serverContext(keys.getPrivate(), null, serverCert)));
        server.createContext("/", exchange -> {
            // Length -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "https://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
            Reply reply = call(r -> cert.getServerCertificate(url, r));
            // If the job rejects, the failure message shows the reply arguments.
            assertFalse(Arrays.toString(reply.args), reply.rejected);
            ReadableMap result = (ReadableMap) reply.args[0];
            assertEquals(b64(serverCert), result.getArray("certificates").getString(0));
            // The job must resolve with the presented certificate as base64 and report it as
            // untrusted.
            assertFalse(result.getBoolean("trusted"));
        } finally {
            server.stop(0);
        }
    }

    /** Runs a job and answers its error, failing on a result. */
    private static String error(TestHost.Job job) throws Exception {
        return err(r -> {
            job.run(r);
            // The check runs inside the job right after the module call, so an error reply that
            // also carried a result still fails the test.
            assertNull(r.result());
        });
    }

    private static String b64(Object encodable) throws Exception {
        // Raw bytes are encoded as they are, and anything else must be a Certificate, whose DER is
        // encoded; any other type throws ClassCastException.
        return TestPki.base64(encodable instanceof byte[] ? (byte[]) encodable : ((Certificate) encodable).getEncoded());
    }

    private static void write(String path, byte[] content) throws Exception {
        Files.write(new File(path).toPath(), content);
    }
}
