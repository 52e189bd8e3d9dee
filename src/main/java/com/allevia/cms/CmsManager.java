package com.allevia.cms;

import com.allevia.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.Store;

/**
 * Streams of CMS files: an open type "BASE64" (any case) reads and writes base64 text (line
 * breaks and PEM lines tolerated when reading), any other raw DER.
 */
public class CmsManager {

    protected static final Provider BC = new BouncyCastleProvider();

    /** Work on a parsed CMS SignedData; its answer is handed back by withCmsParser. */
    @FunctionalInterface
    public interface CmsParserCallback<T> {
        T apply(CMSSignedDataParser parser) throws Exception;
    }

    protected OutputStream createOutputStream(File file, String openType) throws IOException {
        OutputStream out = new FileOutputStream(file);
        return "BASE64".equalsIgnoreCase(openType) ? Base64.getEncoder().wrap(out) : out;
    }

    protected InputStream openInputStream(File file, String openType) throws Exception {
        // Base64 is read as the other modules read it (Utils.reading_signedFile: PEM lines allowed).
        return "BASE64".equalsIgnoreCase(openType)
                ? new ByteArrayInputStream(new Utils().reading_signedFile(file.getPath(), openType))
                : new BufferedInputStream(new FileInputStream(file));
    }

    /** Parses file as a CMS SignedData, runs callback on it and closes the file. */
    protected <T> T withCmsParser(File file, String openType, CmsParserCallback<T> callback) throws Exception {
        try (InputStream in = openInputStream(file, openType)) {
            CMSSignedDataParser parser = new CMSSignedDataParser(new BcDigestCalculatorProvider(), in);
            try {
                return callback.apply(parser);
            } finally {
                parser.close();
            }
        }
    }

    /** Writes the content to target, or to a new temporary file when target is null, and answers the file. */
    protected File saveContentToFile(CMSTypedStream content, File target) throws IOException {
        File file = target != null ? target : File.createTempFile("cms_content_", ".bin");
        try (OutputStream out = new FileOutputStream(file)) {
            copyStream(content.getContentStream(), out);
        }
        return file;
    }

    protected List<X509Certificate> extractCertificates(Store<X509CertificateHolder> store) throws CertificateException {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(BC);
        List<X509Certificate> certificates = new ArrayList<>();
        for (X509CertificateHolder holder : store.getMatches(null)) {
            certificates.add(converter.getCertificate(holder));
        }
        return certificates;
    }

    /** Reads the content to its end, as the parser needs before its signer infos; null is skipped. */
    protected void onlyReadStream(CMSTypedStream content) throws IOException {
        if (content != null) {
            content.drain();
        }
    }

    protected void deleteQuietly(File file) {
        if (file != null) {
            file.delete();
        }
    }

    protected void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
