/*
 * Certificate helpers built around the MY, CA and ROOT stores of KeyStoreImpl. Certificates enter
 * the stores through writeToStore under their thumbprint, either handed in or fetched from the
 * caIssuers addresses in a certificate. pfxImport puts private keys into MY and keeps the
 * descriptor JSON file in step with it. A chain is built by walking from a certificate to the
 * first store certificate whose subject matches its issuer and whose key verifies its signature;
 * that one walk feeds the JSON views, the chain status and the plain chain list. TLS material is
 * taken from the same stores, and the other helpers read and write base64 or DER files and parse
 * certificate requests.
 */
package com.allevia;

import android.util.Base64;
import android.util.Log;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the modules: certificate stores, chains, descriptors, request and signature files. */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * In milliseconds, as URLConnection takes it; used as both the connect and the read timeout of
     * each issuer address.
     */
    private static final int DOWNLOAD_TIMEOUT = 8000;
    /**
     * Caps chainOf at 10 certificates, counting the starting one, so certificates that issue each
     * other without being self-signed cannot make the walk loop forever.
     */
    private static final int MAX_CHAIN = 10;
    /** The stores a chain is built from. */
    private static final KeyStoreImpl[] CHAIN_STORES = {KeyStoreImpl.MY, KeyStoreImpl.CA, KeyStoreImpl.ROOT};
    /**
     * Captured when the class loads, so initDefaultManagerFactory has the platform's verifier to
     * put back.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /** Puts a certificate into the store of that name; false for an unknown store. */
    public boolean saveCertToStore(X509Certificate certificate, String keyStore) throws Exception {
        return writeToStore(keyStore, certificate);
    }

    /** Puts a certificate, under its thumbprint, into the store of that name unless it holds it already; false for an unknown store. */
    public boolean writeToStore(String storeName, Certificate certificate) throws Exception {
        KeyStoreImpl store;
        try {
            // Enum.valueOf wants the exact constant name: "ROOT" resolves, "root" throws and the
            // method answers false.
            store = KeyStoreImpl.valueOf(storeName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Only a certificate the store has no alias for is added and saved, so importing the same
        // certificate twice leaves the store as it was.
        if (store.getCertificateAlias(certificate) == null) {
            store.setCertificateEntry(getThumbPrint(certificate.getEncoded()), certificate);
            store.save();
        }
        // True means the store name was known, whether or not the certificate was new.
        return true;
    }

    /** Fetches the certificate's caIssuers certificates into CA, or ROOT when self-signed; a failed address is skipped. */
    public void downloadIssuerCerts(Certificate certificate) throws Exception {
        // getExtensionValue gives the extension wrapped in an OCTET STRING, or null when the
        // certificate has none; parseExtensionValue unwraps it at the next step.
        byte[] extension = ((X509Certificate) certificate).getExtensionValue(Extension.authorityInfoAccess.getId());
        if (extension == null) {
            return;
        }
        AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
        for (AccessDescription description : access.getAccessDescriptions()) {
            GeneralName location = description.getAccessLocation();
            // Only caIssuers entries whose location is a URI are fetched; other access methods and
            // name forms are passed over.
            if (!AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod())
                    || location.getTagNo() != GeneralName.uniformResourceIdentifier) {
                continue;
            }
            String url = DERIA5String.getInstance(location.getName()).getString();
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(DOWNLOAD_TIMEOUT);
                connection.setReadTimeout(DOWNLOAD_TIMEOUT);
                try (InputStream in = connection.getInputStream()) {
                    // generateCertificates accepts one certificate or several in one response, so
                    // every certificate served at the address is stored.
                    for (Certificate issuer : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        X509Certificate x509 = (X509Certificate) issuer;
                        // A certificate whose own key verifies its signature under a matching name
                        // goes to ROOT; any other goes to CA.
                        writeToStore(isIssuer(x509, x509) ? "ROOT" : "CA", x509);
                    }
                }
            } catch (Exception e) {
                // The catch covers connecting, parsing and storing, so one bad address is logged
                // and the loop moves on to the next.
                Log.w(TAG, "Issuer certificate not downloaded from " + url, e);
            }
        }
    }

    /** Puts the PFX's keys and chains into MY and writes a descriptor for each, so that decryption finds the key. */
    public void pfxImport(byte[] pfx, String password) throws Exception {
        KeyStore pfxStore = KeyStore.getInstance("PFXSTORE");
        // The same password opens the PFX file here and each of its keys below.
        pfxStore.load(new ByteArrayInputStream(pfx), password.toCharArray());
        // The descriptors are read once before the loop and written once after it, so all aliases
        // of one PFX land in a single write.
        ArrayList<KeyCertificateHandlerDescriptor> descriptors = readJsonFileKeyCertHandlerDesriptor();
        boolean imported = false;
        for (String alias : Collections.list(pfxStore.aliases())) {
            // Trusted-certificate entries are passed over; a PFX holding only certificates ends in
            // the exception below.
            if (!pfxStore.isKeyEntry(alias)) {
                continue;
            }
            Key key = pfxStore.getKey(alias, password.toCharArray());
            Certificate[] chain = pfxStore.getCertificateChain(alias);
            KeyStoreImpl.MY.setKeyEntry(alias, (PrivateKey) key, chain);
            // MY is saved after each key, so if a later alias throws, the keys already stored stay
            // in MY while the descriptor file is not rewritten.
            KeyStoreImpl.MY.save();

            // By the KeyStore convention the first chain element is the certificate that belongs
            // to the key.
            X509Certificate certificate = (X509Certificate) chain[0];
            // Drops any earlier descriptor for this container, so a repeated import keeps one
            // descriptor per alias.
            descriptors.removeIf(d -> "HDIMAGE".equals(d.store) && alias.equals(d.container));
            KeyCertificateHandlerDescriptor descriptor = new KeyCertificateHandlerDescriptor();
            // Upper-case hex without leading zeros: serial 2587 gives "a1b" and then "A1B", the
            // same form as serialNumber in the JSON view.
            descriptor.serial = certificate.getSerialNumber().toString(16).toUpperCase();
            descriptor.SN = new JcaX509CertificateHolder(certificate).getIssuer().toString();
            descriptor.store = "HDIMAGE";
            descriptor.container = alias;
            descriptors.add(descriptor);
            imported = true;
        }
        if (!imported) {
            throw new Exception("The PFX holds no private key.");
        }
        writeJsonFileKeyCertHandlerDesriptor(descriptors);
    }

    /**
     * A PKCS#10 request from PEM, or from the base64 of a request file's text plus the END line
     * (the file's text being header-less base64 or DER read by readFile).
     */
    public PKCS10CertificationRequest convertPemToPKCS10CertificationRequest(String pem) throws Exception {
        // Drops every dashed marker line such as BEGIN and END before decoding, so PEM and bare
        // base64 take the same path.
        byte[] decoded = Base64.decode(pem.replaceAll("-----[^-]*-----", ""), Base64.DEFAULT);
        try {
            // First tries the decoded bytes as a DER request.
            return new PKCS10CertificationRequest(decoded);
        } catch (Exception e) {
            // Otherwise the decoded bytes are read as text; if it holds only base64 characters it
            // is decoded a second time, else ISO-8859-1 turns each char back into its byte,
            // undoing readFile.
            String text = new String(decoded, StandardCharsets.UTF_8);
            return new PKCS10CertificationRequest(text.matches("[A-Za-z0-9+/=\\s]+")
                    ? Base64.decode(text, Base64.DEFAULT) : text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    public static boolean isExistDir(String path) {
        return new File(path).isDirectory();
    }

    public boolean isExistFile(String path) {
        return new File(path).isFile();
    }

    /** SHA-1 of the bytes in lower-case hex. */
    public static String getThumbPrint(byte[] encoded) throws NoSuchAlgorithmException {
        return com.allevia.Pkcs11Caller.Certificate.calculateHash(encoded);
    }

    /** A file's bytes as ISO-8859-1 text, one char a byte. */
    public String readFile(String path) throws Exception {
        // ISO-8859-1 maps each byte 0 to 255 to one char, so getBytes with the same charset gives
        // the file's bytes back unchanged.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    /** The chain of the certificate as JSON: the certificate with the given alias and store, then its issuers with theirs. */
    public JSONArray getChainCerts(Certificate certificate, String alias, String keyStore, ReactContext context) throws Exception {
        JSONArray result = new JSONArray();
        for (X509Certificate link : chainOf((X509Certificate) certificate)) {
            // The first link is the certificate itself, labelled with the caller's alias and store
            // even if no store holds it.
            if (result.length() == 0) {
                // The caller's store goes into the category field and the store field gets
                // "HDIMAGE", following the parameter order of convertX509CertificateToJSONObject.
                result.put(convertX509CertificateToJSONObject(link, alias, keyStore, "HDIMAGE", context));
                continue;
            }
            // Each issuer is labelled from the first of MY, CA and ROOT that reports an alias for
            // it; one that none reports is left out of the JSON.
            for (KeyStoreImpl store : CHAIN_STORES) {
                String linkAlias = store.getCertificateAlias(link);
                if (linkAlias != null) {
                    result.put(convertX509CertificateToJSONObject(link, linkAlias, store.getName(), "HDIMAGE", context));
                    break;
                }
            }
        }
        return result;
    }

    /** "chainBuilding": whether the chain reaches a self-signed certificate in ROOT. */
    public static HashMap<String, Boolean> buildChain(X509Certificate certificate, ReactContext context) throws Exception {
        List<X509Certificate> chain = chainOf(certificate);
        X509Certificate last = chain.get(chain.size() - 1);
        HashMap<String, Boolean> status = new HashMap<>();
        // True only when the walk ends at a self-signed certificate held in ROOT: leaf, CA
        // intermediate and ROOT root gives true, while a missing root leaves the intermediate last
        // and gives false.
        status.put("chainBuilding", isIssuer(last, last) && KeyStoreImpl.ROOT.getCertificateAlias(last) != null);
        return status;
    }

    /** The certificate, then its issuers found in MY, CA and ROOT, as far as they go. */
    public List<Certificate> buildChainCerts(Certificate certificate, ReactContext context) throws Exception {
        // Copied because a List<X509Certificate> is not a List<Certificate> in Java generics.
        return new ArrayList<>(chainOf((X509Certificate) certificate));
    }

    /** What the app shows of a certificate. */
    public JSONObject convertX509CertificateToJSONObject(X509Certificate certificate, String alias, String category,
                                                         String store, ReactContext context) throws Exception {
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate);
        JSONObject json = new JSONObject();
        json.put("alias", alias);
        json.put("category", category);
        json.put("store", store);
        json.put("subjectName", holder.getSubject().toString());
        // The first CN of the name, or "" when the name has none.
        json.put("subjectFriendlyName", commonName(holder.getSubject()));
        json.put("issuerName", holder.getIssuer().toString());
        json.put("issuerFriendlyName", commonName(holder.getIssuer()));
        json.put("serialNumber", certificate.getSerialNumber().toString(16).toUpperCase());
        // notBefore and notAfter are epoch milliseconds.
        json.put("notBefore", certificate.getNotBefore().getTime());
        json.put("notAfter", certificate.getNotAfter().getTime());
        // Both algorithms are given as dotted OIDs, not names.
        json.put("signatureAlgorithm", certificate.getSigAlgOID());
        json.put("publicKeyAlgorithm", holder.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId());
        json.put("version", certificate.getVersion());
        json.put("hash", getThumbPrint(certificate.getEncoded()));
        // Walks the stores once for every certificate converted, so getChainCerts walks them again
        // for each link.
        json.put("chainBuilding", buildChain(certificate, context).get("chainBuilding"));
        // NO_WRAP gives the DER as a single line with no breaks.
        json.put("base64", Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        return json;
    }

    /** The descriptors, none when there is no file yet. */
    public ArrayList<KeyCertificateHandlerDescriptor> readJsonFileKeyCertHandlerDesriptor() throws Exception {
        if (!new File(Constants.KEY_CERT_DESCRIPTORS).exists()) {
            return new ArrayList<>();
        }
        return Constants.importFromJSON();
    }

    public void writeJsonFileKeyCertHandlerDesriptor(ArrayList<KeyCertificateHandlerDescriptor> descriptors) throws Exception {
        File file = new File(Constants.KEY_CERT_DESCRIPTORS);
        file.getAbsoluteFile().getParentFile().mkdirs();
        // false truncates the file, so the whole list passed in replaces what was there.
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(new Gson().toJson(descriptors));
        }
    }

    /** A signature or message file: "BASE64" is base64 text (PEM lines allowed), any other format DER. */
    public byte[] reading_signedFile(String path, String format) throws Exception {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        // equalsIgnoreCase also takes "base64", and a null format is not equal, so it reads as
        // DER.
        if (!"BASE64".equalsIgnoreCase(format)) {
            return data;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1).replaceAll("-----[^-]*-----", "");
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** Writes data as base64 text for "BASE64", otherwise as is (DER). */
    public void writingInFileSignData(byte[] data, String path, String format) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Base64.DEFAULT breaks lines every 76 chars; reading_signedFile decodes such text
            // back.
            out.write("BASE64".equalsIgnoreCase(format) ? Base64.encode(data, Base64.DEFAULT) : data);
        }
    }

    /** Makes HTTPS present the MY keys that need no password and trust ROOT, CA and the platform's roots. */
    public void initCSPManagerFactory() throws Exception {
        X509TrustManager trustManager = cspTrustManager();
        SSLContext context = SSLContext.getInstance("TLS");
        // A null pin opens MY keys with an empty password, and the null SecureRandom leaves the
        // platform's default in place.
        context.init(cspKeyManagers(null), new TrustManager[] {trustManager}, null);
        // The factory becomes the default for every HttpsURLConnection opened afterwards in the
        // process; the hostname verifier is not changed.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Key managers over the MY keys with certificates that open with pin; a key that doesn't is left out. */
    public static KeyManager[] cspKeyManagers(String pin) throws Exception {
        // The same chars open each MY key, protect it in the in-memory store and initialise the
        // factory, which takes one password for all entries.
        char[] password = pin == null ? new char[0] : pin.toCharArray();
        KeyStore my = KeyStoreImpl.MY.getKeyStore();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty in-memory store.
        keys.load(null, null);
        for (String alias : Collections.list(my.aliases())) {
            // Only key entries with a certificate are copied, since a key manager cannot present a
            // key without one.
            if (!my.isKeyEntry(alias) || my.getCertificate(alias) == null) {
                continue;
            }
            try {
                keys.setKeyEntry(alias, my.getKey(alias, password), password, my.getCertificateChain(alias));
            } catch (UnrecoverableKeyException e) {
                Log.w(TAG, "Key " + alias + " left out of TLS", e);
            }
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        return factory.getKeyManagers();
    }

    /** A trust manager over the platform's roots and the ROOT and CA stores. */
    public static X509TrustManager cspTrustManager() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's trusted roots.
        factory.init((KeyStore) null);
        KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
        anchors.load(null, null);
        for (X509Certificate root : ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()) {
            // The alias counts up as entries are added ("platform 0", "platform 1" ...), so no
            // platform root overwrites another.
            anchors.setCertificateEntry("platform " + anchors.size(), root);
        }
        for (KeyStoreImpl store : new KeyStoreImpl[] {KeyStoreImpl.ROOT, KeyStoreImpl.CA}) {
            KeyStore keyStore = store.getKeyStore();
            for (String alias : Collections.list(keyStore.aliases())) {
                // Prefixing the store name keeps a ROOT alias and a CA alias with the same text
                // from overwriting each other; CA certificates become anchors too.
                anchors.setCertificateEntry(store.getName() + " " + alias, keyStore.getCertificate(alias));
            }
        }
        // Initialising again replaces the platform set with the combined anchors.
        factory.init(anchors);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    /** Puts HTTPS back on the platform's default socket factory and hostname verifier. */
    public void initDefaultManagerFactory() {
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        HttpsURLConnection.setDefaultHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
    }

    private static String commonName(X500Name name) {
        RDN[] rdns = name.getRDNs(BCStyle.CN);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static List<X509Certificate> chainOf(X509Certificate certificate) throws Exception {
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(certificate);
        // Stops at a self-signed certificate, at 10 links, or below when no issuer is found: leaf,
        // intermediate and root give three entries.
        while (chain.size() < MAX_CHAIN && !isIssuer(certificate, certificate)) {
            certificate = findIssuer(certificate);
            if (certificate == null) {
                break;
            }
            chain.add(certificate);
        }
        return chain;
    }

    private static X509Certificate findIssuer(X509Certificate certificate) throws Exception {
        // The first match wins, searching MY, then CA, then ROOT, each in its alias order.
        for (KeyStoreImpl store : CHAIN_STORES) {
            KeyStore keyStore = store.getKeyStore();
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate candidate = keyStore.getCertificate(alias);
                if (candidate instanceof X509Certificate && isIssuer((X509Certificate) candidate, certificate)) {
                    return (X509Certificate) candidate;
                }
            }
        }
        return null;
    }

    /** Whether issuer's name and key signed the certificate. */
    private static boolean isIssuer(X509Certificate issuer, X509Certificate certificate) {
        // Comparing names first skips the signature check for most candidates.
        if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            // verify throws on a wrong key or an unusable algorithm, and every such failure
            // answers false.
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
