/*
 * Exercises Encryption.encrypt and decrypt, with Cert used to import or register keys. setUp wipes
 * the stores, writes the plaintext, starts the providers and issues Alice and Bob certificates
 * from a test CA, and only Alice's private key is kept. Encrypted output is parsed with
 * BouncyCastle CMS classes to check the recipients and the content cipher's parameter set, then
 * decrypted and compared with the plaintext. The remaining tests cover a recipient registered as a
 * services certificate, certificates refused for key transport, and decryption without a key or
 * with an expired trial.
 */
package com.allevia;

import static com.allevia.TestHost.call;
import static com.allevia.TestHost.ok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.allevia.provider.CspProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KEKIdentifier;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST28147Parameters;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    /**
     * This name and the next are passed to encrypt as the algorithm argument exactly as written,
     * as is "Kuznechik" in the cases.
     */
    private static final String GOST = "\u0413\u041e\u0421\u0422 28147-89";
    private static final String MAGMA = "\u0413\u041e\u0421\u0422 \u0420 34.12-2015 \u041c\u0430\u0433.";
    /**
     * The expected error wraps this text in two exception prefixes.
     */
    private static final String REFUSED = "An error occurred during encryption. This certificate cannot be used as a key transport.";
    private static final byte[] PLAIN = "plain text".getBytes(StandardCharsets.UTF_8);

    private Encryption encryption;
    private Cert cert;
    private KeyPair caKeys;
    private X509Certificate ca;
    private KeyPair aliceKeys;
    private X509Certificate alice;
    /**
     * Bob's private key is discarded, so only Alice's key can decrypt.
     */
    private X509Certificate bob;

    @Before
    public void setUp() throws Exception {
        TestHost.deleteTree(new File("cprocsp"));
        TestHost.deleteTree(new File("outside"));
        new File("outside").mkdirs();
        Files.write(new File("outside/plain.txt").toPath(), PLAIN);
        CspProvider.getInstance().initProviders();
        encryption = TestHost.module(Encryption.class);
        cert = TestHost.module(Cert.class);
        caKeys = TestPki.gostKeyPair();
        ca = TestPki.selfSigned("Test CA", caKeys);
        aliceKeys = TestPki.gostKeyPair();
        alice = TestPki.issue("Alice", aliceKeys.getPublic(), ca, caKeys.getPrivate(), false, null);
        bob = TestPki.issue("Bob", TestPki.gostKeyPair().getPublic(), ca, caKeys.getPrivate(), false, null);
    }

    @Test
    public void encryptForTwoAndDecryptWithImportedKey() throws Exception {
        byte[] pfx = TestPki.pfx("alice", aliceKeys.getPrivate(), "1234", alice, ca);
        assertEquals(true, ok(r -> cert.pfxImport(TestPki.base64(pfx), "1234", r)));
        // Each case gives an algorithm, an output format and the boolean last argument. The array
        // below holds the expected parameter set for each case, by index: the CryptoPro A set for
        // GOST and the tc26 Z set for the other two.
        String[][] cases = {{GOST, "DER", "false"}, {MAGMA, "BASE64", "true"}, {"Kuznechik", "BASE64", "false"}};
        ASN1ObjectIdentifier[] sBoxes = {CryptoProObjectIdentifiers.id_Gost28147_89_CryptoPro_A_ParamSet,
                RosstandartObjectIdentifiers.id_tc26_gost_28147_param_Z, RosstandartObjectIdentifiers.id_tc26_gost_28147_param_Z};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(alice, bob), "outside/plain.txt", "outside/enc", c[0], c[1],
                    Boolean.valueOf(c[2]), r)));
            // reading_signedFile reads the file in the stated format and returns the binary CMS
            // message for parsing.
            byte[] message = new Utils().reading_signedFile("outside/enc", c[1]);
            CMSEnvelopedData data = new CMSEnvelopedData(message);
            // Both certificates become recipients, even though only Alice's key is available for
            // decryption.
            assertEquals(2, data.getRecipientInfos().size());
            assertEquals(sBoxes[i], GOST28147Parameters.getInstance(data.getContentEncryptionAlgorithm().getParameters()).getEncryptionParamSet());

            // Decryption finds Alice's imported key among the recipients and writes the plaintext
            // back.
            assertEquals(true, ok(r -> encryption.decrypt("outside/enc", c[1], "outside/dec", r)));
            assertArrayEquals(PLAIN, Files.readAllBytes(new File("outside/dec").toPath()));
        }

        // A recipient of another kind (here a KEK one) ahead of Alice's is passed over.
        assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(alice), "outside/plain.txt", "outside/enc", GOST, "DER", false, r)));
        EnvelopedData data = EnvelopedData.getInstance(ContentInfo.getInstance(Files.readAllBytes(new File("outside/enc").toPath())).getContent());
        // The KEK recipient uses a one-byte identifier and an AES key-wrap algorithm, a kind
        // decrypt cannot open with Alice's key.
        RecipientInfo kek = new RecipientInfo(new KEKRecipientInfo(new KEKIdentifier(new byte[] {1}, null, null),
                new AlgorithmIdentifier(NISTObjectIdentifiers.id_aes128_wrap), new DEROctetString(new byte[24])));
        // The originator info and unprotected attributes are left null. The KEK entry is placed
        // ahead of Alice's recipient.
        EnvelopedData withKek = new EnvelopedData(null, new DLSet(new ASN1Encodable[] {kek, data.getRecipientInfos().getObjectAt(0)}),
                data.getEncryptedContentInfo(), (ASN1Set) null);
        // DL encoding keeps the set in the order given, whereas DER encoding would sort the set's
        // elements.
        Files.write(new File("outside/enc").toPath(), new ContentInfo(CMSObjectIdentifiers.envelopedData, withKek).getEncoded(ASN1Encoding.DL));
        assertEquals(true, ok(r -> encryption.decrypt("outside/enc", "DER", "outside/dec", r)));
        assertArrayEquals(PLAIN, Files.readAllBytes(new File("outside/dec").toPath()));
    }

    @Test
    public void decryptForServicesRecipientAnswersJson() throws Exception {
        // Bob is registered as a services certificate under the alias "bob". Decrypting for him
        // then answers JSON rather than true.
        assertEquals(true, ok(r -> cert.saveServicesCert(TestPki.base64(bob.getEncoded()), "bob", r)));
        assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(bob), "outside/plain.txt", "outside/enc", GOST, "DER", false, r)));
        JSONObject json = new JSONObject((String) ok(r -> encryption.decrypt("outside/enc", "DER", "outside/dec", r)));
        // cn carries the issuer's CN, not Bob's, and serial is Bob's upper-case hex serial; path
        // and format echo the inputs.
        assertEquals("Test CA", json.getString("cn"));
        assertEquals(bob.getSerialNumber().toString(16).toUpperCase(), json.getString("serial"));
        assertEquals("outside/enc", json.getString("path"));
        assertEquals("DER", json.getString("format"));
    }

    @Test
    public void encryptRefusesCertificatesThatCannotTransportKeys() throws Exception {
        // One day ahead, used as the validity end of the certificates issued below.
        Date later = new Date(System.currentTimeMillis() + 86_400_000L);
        X509Certificate signOnly = TestPki.issue("Sign", aliceKeys.getPublic(), ca, caKeys.getPrivate(), KeyUsage.digitalSignature, later);
        X509Certificate expired = TestPki.issue("Old", aliceKeys.getPublic(), ca, caKeys.getPrivate(), KeyUsage.keyEncipherment,
                new Date(System.currentTimeMillis() - 1000));
        X509Certificate noAgreement = TestPki.issue("Enc", aliceKeys.getPublic(), ca, caKeys.getPrivate(), KeyUsage.keyEncipherment, later);
        // Each case pairs a certificate with the boolean. signOnly lacks key encipherment, expired
        // ended a second ago, and noAgreement is refused only when the boolean is true.
        Object[][] cases = {{signOnly, false}, {expired, false}, {noAgreement, true}};
        for (Object[] c : cases) {
            String error = (String) call(r -> encryption.encrypt(TestPki.certs(alice, (X509Certificate) c[0]), "outside/plain.txt", "outside/enc",
                    GOST, "DER", (Boolean) c[1], r)).error();
            assertEquals("java.lang.Exception: java.lang.Exception: " + REFUSED, error);
        }
        // Alice is valid and listed first, yet the refusal of the second certificate still leaves
        // no output file.
        assertFalse(new File("outside/enc").exists());
        // With false, noAgreement alone is accepted.
        assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(noAgreement), "outside/plain.txt", "outside/enc", GOST, "DER", false, r)));
    }

    @Test
    public void decryptNeedsAKeyAndTheTrial() throws Exception {
        // The only recipient is Bob, whose key is in no store, so decryption reports a missing
        // private key.
        assertEquals(true, ok(r -> encryption.encrypt(TestPki.certs(bob), "outside/plain.txt", "outside/enc", GOST, "DER", false, r)));
        assertEquals("java.lang.Exception: java.lang.Exception: not Private Key",
                call(r -> encryption.decrypt("outside/enc", "DER", "outside/dec", r)).error());

        // Moving tempLicense a second into the past expires the trial. The same decrypt then fails
        // on the licence rather than on the key, so the licence check comes first.
        RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putLong("tempLicense", System.currentTimeMillis() - 1000).commit();
        assertEquals("java.lang.Exception: java.lang.Exception: A license error has occurred. Please check if the license is installed.",
                call(r -> encryption.decrypt("outside/enc", "DER", "outside/dec", r)).error());
    }
}
