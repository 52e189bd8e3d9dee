// Stand-in for the JCSP "HDImageStore" key store: the key containers of cprocsp/keys/<user>/, handled with BouncyCastle.
package ru.ZalteVio.JCSP;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;

/**
 * One folder per container in cprocsp/keys/<user.name>/, six files, all written for every container:
 *   name.key     the alias, UTF-8 (the folder name is used when it is empty or missing)
 *   header.key   the certificate, DER (empty for a key without a certificate)
 *   primary2.key the rest of the certificate chain, DER certificates one after another (may be empty)
 *   primary.key  the private key: PKCS#8 PrivateKeyInfo DER, or, when saved with a password, PKCS#8
 *                EncryptedPrivateKeyInfo DER (PBES2, PBKDF2 with AES-256-CBC); empty for a certificate only
 *   masks.key    "1" the key is exportable, "0" it is not (anything else counts as exportable)
 *   masks2.key   "1" primary.key is password protected, "0" it is not
 * A folder copied in with these files is a container. Changes are written at once; store() writes nothing.
 * A key without a password is answered for any password; one saved with a password needs it.
 */
public final class HDImageStore extends KeyStoreSpi {
    private static final String NAME = "name.key";
    private static final String HEADER = "header.key";
    private static final String CHAIN = "primary2.key";
    private static final String KEY = "primary.key";
    static final String EXPORTABLE = "masks.key";
    private static final String PROTECTED = "masks2.key";

    private final Map<String, File> containers = new LinkedHashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        containers.clear();
        File userDir = JCSP.userKeysDir();
        userDir.mkdirs();
        File[] folders = userDir.listFiles(File::isDirectory);
        if (folders == null) {
            return;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            String alias = new String(read(folder, NAME), StandardCharsets.UTF_8).trim();
            containers.putIfAbsent(alias.isEmpty() ? folder.getName() : alias, folder);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        File folder = containers.get(alias);
        byte[] encoded = folder == null ? new byte[0] : read(folder, KEY);
        if (encoded.length == 0) {
            return null;
        }
        try {
            PrivateKeyInfo info;
            if ("1".equals(text(folder, PROTECTED))) {
                if (password == null || password.length == 0) {
                    throw new UnrecoverableKeyException("The key of " + alias + " needs its password");
                }
                info = new PKCS8EncryptedPrivateKeyInfo(encoded).decryptPrivateKeyInfo(
                        new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(JCSP.bouncyCastle()).build(password));
            } else {
                info = PrivateKeyInfo.getInstance(encoded);
            }
            PrivateKey key = KeyFactory.getInstance(info.getPrivateKeyAlgorithm().getAlgorithm().getId(), JCSP.bouncyCastle())
                    .generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
            JCSPKeyFactory.remember(key, folder);
            return key;
        } catch (UnrecoverableKeyException e) {
            throw e;
        } catch (Exception e) {
            UnrecoverableKeyException failure = new UnrecoverableKeyException("Could not read the key of " + alias + ": " + e);
            failure.initCause(e);
            throw failure;
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws UnrecoverableEntryException {
        if (engineIsKeyEntry(alias)) {
            char[] password = protParam instanceof KeyStore.PasswordProtection
                    ? ((KeyStore.PasswordProtection) protParam).getPassword() : null;
            return new JCPPrivateKeyEntry((PrivateKey) engineGetKey(alias, password), engineGetCertificateChain(alias));
        }
        Certificate certificate = engineGetCertificate(alias);
        return certificate == null ? null : new KeyStore.TrustedCertificateEntry(certificate);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate certificate = engineGetCertificate(alias);
        if (certificate == null) {
            return null;
        }
        List<Certificate> chain = new ArrayList<>();
        chain.add(certificate);
        chain.addAll(certificates(read(containers.get(alias), CHAIN)));
        return chain.toArray(new Certificate[0]);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        File folder = containers.get(alias);
        List<Certificate> certificates = folder == null ? Collections.emptyList() : certificates(read(folder, HEADER));
        return certificates.isEmpty() ? null : certificates.get(0);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        File folder = containers.get(alias);
        return folder == null ? null : new Date(folder.lastModified());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("A container holds a private key");
        }
        try {
            byte[] encoded = key.getEncoded();
            boolean isProtected = password != null && password.length > 0;
            if (isProtected) {
                encoded = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(encoded))
                        .build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
                                .setProvider(JCSP.bouncyCastle()).build(password))
                        .getEncoded();
            }
            File folder = folderFor(alias);
            write(folder, KEY, encoded);
            write(folder, PROTECTED, (isProtected ? "1" : "0").getBytes(StandardCharsets.US_ASCII));
            writeCertificates(folder, alias, chain);
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new KeyStoreException("Could not write container " + alias + ": " + e, e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected key bytes are not supported");
    }

    /** Sets the certificate of an existing container, or makes a container with a certificate only. */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        File folder = folderFor(alias);
        if (!new File(folder, KEY).exists()) {
            write(folder, KEY, new byte[0]);
            write(folder, PROTECTED, "0".getBytes(StandardCharsets.US_ASCII));
        }
        writeCertificates(folder, alias, new Certificate[] {cert});
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        File folder = containers.remove(alias);
        if (folder != null) {
            File[] files = folder.listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
            if (!folder.delete()) {
                throw new KeyStoreException("Could not delete container " + alias);
            }
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(containers.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return containers.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return containers.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        File folder = containers.get(alias);
        return folder != null && new File(folder, KEY).length() > 0;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return containers.containsKey(alias) && !engineIsKeyEntry(alias) && engineGetCertificate(alias) != null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (String alias : containers.keySet()) {
            Certificate certificate = engineGetCertificate(alias);
            try {
                if (certificate != null && Arrays.equals(certificate.getEncoded(), cert.getEncoded())) {
                    return alias;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** The alias's folder; a new one is named after the alias, with file-name-unsafe characters as "_". */
    private File folderFor(String alias) throws KeyStoreException {
        File folder = containers.get(alias);
        if (folder == null) {
            String base = alias.replaceAll("[^A-Za-z0-9_-]", "_");
            folder = new File(JCSP.userKeysDir(), base);
            for (int i = 1; folder.exists(); i++) {
                folder = new File(JCSP.userKeysDir(), base + "-" + i);
            }
            if (!folder.mkdirs()) {
                throw new KeyStoreException("Could not create container " + alias);
            }
            write(folder, NAME, alias.getBytes(StandardCharsets.UTF_8));
            write(folder, EXPORTABLE, "1".getBytes(StandardCharsets.US_ASCII));
            containers.put(alias, folder);
        }
        return folder;
    }

    private static void writeCertificates(File folder, String alias, Certificate[] chain) throws KeyStoreException {
        try {
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            for (int i = 1; chain != null && i < chain.length; i++) {
                rest.write(chain[i].getEncoded());
            }
            write(folder, HEADER, chain == null || chain.length == 0 ? new byte[0] : chain[0].getEncoded());
            write(folder, CHAIN, rest.toByteArray());
        } catch (Exception e) {
            throw new KeyStoreException("Could not write the certificates of " + alias + ": " + e, e);
        }
    }

    private static List<Certificate> certificates(byte[] der) {
        if (der.length == 0) {
            return Collections.emptyList();
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", JCSP.bouncyCastle());
            return new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(der)));
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    static String text(File folder, String name) {
        return new String(read(folder, name), StandardCharsets.UTF_8).trim();
    }

    private static byte[] read(File folder, String name) {
        try {
            File file = new File(folder, name);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    private static void write(File folder, String name, byte[] content) throws KeyStoreException {
        try {
            Files.write(new File(folder, name).toPath(), content);
        } catch (IOException e) {
            throw new KeyStoreException("Could not write " + name + ": " + e, e);
        }
    }
}
