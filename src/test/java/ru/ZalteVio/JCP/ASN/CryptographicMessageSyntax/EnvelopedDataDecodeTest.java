/*
 * Builds a CMS EnvelopedData with Bouncy Castle and decodes its DER bytes with the project's ASN.1
 * classes. The first test checks that each key-transport recipient yields its certificate serial
 * and issuer common name, while the KEK recipient and unmapped name attributes stay open types.
 * The second test checks that CHOICE types reject tags they do not list. It also checks that a
 * common name of 32768 characters round-trips, while one of 32769 fails on both encode and decode.
 */
package ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;
import com.solnero.asn1j.runtime.Asn1BerEncodeBuffer;
import com.solnero.asn1j.runtime.Asn1ConsVioException;
import com.solnero.asn1j.runtime.Asn1InvalidChoiceOptionException;
import com.solnero.asn1j.runtime.Asn1OpenType;
import com.solnero.asn1j.runtime.Asn1UTF8String;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKEKRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import ru.ZalteVio.JCP.ASN.Gost_Qualified_Certificate.INN;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.RDNSequence;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.RelativeDistinguishedName;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88._commonName_Type;

public class EnvelopedDataDecodeTest {

    /**
     * Self-signed RSA certificate, valid for one day (86400000 ms), whose issuer equals its
     * subject, so the recipient's issuer name below is this same name.
     */
    private static X509Certificate cert(String cn, long serial) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        // Each attribute gets its own RDN, which is why the walk below reads only elements[0] of
        // each one; the order is C, CN, then the 1.2.643.3.131.1.1 NumericString.
        X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "RU").addRDN(BCStyle.CN, cn)
                .addRDN(new ASN1ObjectIdentifier("1.2.643.3.131.1.1"), new DERNumericString("7700000000")).build();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial), new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    /** Walks the recipients the way Encryption.thread_decrypt does. */
    @Test
    public void envelopedDataGivesEachRecipientsSerialAndIssuerCn() throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert("Alice CA", 0x0A1BL)));
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert("Bob CA", 0x7FEDCBA9L)));
        // A KEK recipient decodes as RecipientInfo choice 3 with an open-type body, so the loop
        // must skip it rather than cast it.
        gen.addRecipientInfoGenerator(new JceKEKRecipientInfoGenerator(new byte[] {1}, new SecretKeySpec(new byte[16], "AES")));
        // Encrypts three bytes with AES-128-CBC; getEncoded gives the whole ContentInfo, which is
        // what ContentInfo.decode expects.
        byte[] data = gen.generate(new CMSProcessableByteArray(new byte[] {1, 2, 3}),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

        ContentInfo all = new ContentInfo();
        all.decode(new Asn1BerDecodeBuffer(data));
        // The decoder resolves the content by its type OID into an EnvelopedData object; a
        // different content type would make this cast throw.
        EnvelopedData ed = (EnvelopedData) all.content;
        assertEquals(3, ed.recipientInfos.elements.length);
        Set<String> found = new TreeSet<>();
        for (RecipientInfo info : ed.recipientInfos.elements) {
            // Choice 1 is the key-transport form; any other choice must be the KEK one (3), and an
            // unexpected choice fails the assertion instead of being ignored.
            if (info.getChoiceID() != 1) {
                assertEquals(3, info.getChoiceID());
                assertTrue(info.getElement() instanceof Asn1OpenType);
                continue;
            }
            // Bouncy Castle fills rid from the certificate as issuerAndSerialNumber, so a
            // subjectKeyIdentifier rid would make this cast throw.
            IssuerAndSerialNumber recip = (IssuerAndSerialNumber) ((KeyTransRecipientInfo) info.getElement()).rid.getElement();
            String cn = "";
            for (RelativeDistinguishedName rdn : ((RDNSequence) recip.issuer.getElement()).elements) {
                String type = rdn.elements[0].type.toString();
                if (type.equals("{ 2 5 4 3 }")) {
                    cn = ((_commonName_Type) rdn.elements[0].value).getElement().toString();
                } else if (type.equals("{ 1 2 643 3 131 1 1 }")) {
                    assertEquals("7700000000", ((INN) rdn.elements[0].value).getElement().toString());
                } else {
                    assertTrue(rdn.elements[0].value instanceof Asn1OpenType);
                }
            }
            // toString(16) drops leading zeros, so serial 0x0A1B becomes "A1B".
            found.add(recip.serialNumber.value.toString(16).toUpperCase() + " " + cn);
        }
        // The TreeSet sorts the strings, so the result does not depend on recipient order:
        // "7FEDCBA9…" sorts before "A1B…" because '7' < 'A'.
        assertEquals("[7FEDCBA9 Bob CA, A1B Alice CA]", found.toString());
    }

    @Test
    public void choiceRejectsUnknownTagAndStringsPastTheirBound() throws Exception {
        try {
            // A universal INTEGER is none of the alternatives _commonName_Type accepts, so
            // decoding must throw, not fall back to an open type.
            new _commonName_Type().decode(new Asn1BerDecodeBuffer(new ASN1Integer(5).getEncoded()));
            fail();
        } catch (Asn1InvalidChoiceOptionException expected) {
        }
        try {
            // A UTF8String tag matches no RecipientInfo alternative.
            new RecipientInfo().decode(new Asn1BerDecodeBuffer(new DERUTF8String("x").getEncoded()));
            fail();
        } catch (Asn1InvalidChoiceOptionException expected) {
        }

        // 32768 copies of a two-byte-in-UTF-8 letter, the largest length accepted here;
        // re-encoding must reproduce Bouncy Castle's DER byte for byte.
        String atBound = "ж".repeat(32768);
        _commonName_Type cn = new _commonName_Type();
        cn.decode(new Asn1BerDecodeBuffer(new DERUTF8String(atBound).getEncoded()));
        assertEquals(atBound, cn.getElement().toString());
        Asn1BerEncodeBuffer out = new Asn1BerEncodeBuffer();
        cn.encode(out, true);
        assertArrayEquals(new DERUTF8String(atBound).getEncoded(), out.getMsgCopy());

        ((Asn1UTF8String) cn.getElement()).value = atBound + "ж";
        try {
            cn.encode(new Asn1BerEncodeBuffer(), true);
            fail();
        } catch (Asn1ConsVioException expected) {
        }
        try {
            // Decode applies the same bound to one character more.
            new _commonName_Type().decode(new Asn1BerDecodeBuffer(new DERUTF8String(atBound + "ж").getEncoded()));
            fail();
        } catch (Asn1ConsVioException expected) {
        }
    }
}
