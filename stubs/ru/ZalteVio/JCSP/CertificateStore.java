// Stand-in for the JCSP certificate stores (ADDRESSBOOK, ROOT, CA, SERVICES): one file each under cprocsp/.
package ru.ZalteVio.JCSP;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The file (cprocsp/<NAME>.store) is UTF-8 text, one line per entry: the alias in base64, a space,
 * the certificate DER in base64. load(null, ...) reads that file and binds the store to it: each
 * change is then written to it at once, and store(null, ...) writes it. With a stream, load and
 * store use the stream instead.
 */
final class CertificateStore extends KeyStoreSpi {
    private final File file;
    private final Map<String, Certificate> entries = new LinkedHashMap<>();
    private boolean bound;

    CertificateStore(File file) {
        this.file = file;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
        entries.clear();
        bound = stream == null;
        if (bound && !file.isFile()) {
            return;
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509", JCSP.bouncyCastle());
        InputStream in = bound ? new FileInputStream(file) : stream;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    entries.put(new String(Base64.getDecoder().decode(parts[0]), StandardCharsets.UTF_8),
                            factory.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(parts[1]))));
                }
            }
        } finally {
            if (bound) {
                in.close();
            }
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, CertificateException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Certificate> entry : entries.entrySet()) {
            text.append(Base64.getEncoder().encodeToString(entry.getKey().getBytes(StandardCharsets.UTF_8)))
                    .append(' ').append(Base64.getEncoder().encodeToString(entry.getValue().getEncoded())).append('\n');
        }
        byte[] content = text.toString().getBytes(StandardCharsets.UTF_8);
        if (stream != null) {
            stream.write(content);
            return;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    private void changed() throws KeyStoreException {
        if (bound) {
            try {
                engineStore(null, null);
            } catch (IOException | CertificateException e) {
                throw new KeyStoreException("Could not write " + file + ": " + e, e);
            }
        }
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        entries.put(alias, cert);
        changed();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (entries.remove(alias) != null) {
            changed();
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return entries.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return entries.containsKey(alias) ? new Date(file.lastModified()) : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("A certificate store holds no keys");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("A certificate store holds no keys");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(new ArrayList<>(entries.keySet()));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return entries.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate> entry : entries.entrySet()) {
            try {
                if (Arrays.equals(entry.getValue().getEncoded(), cert.getEncoded())) {
                    return entry.getKey();
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
