/*
 * Creates CAdES signatures over files, upgrades signatures with timestamps, and adds co-signers to
 * existing CMS signatures. A new signature is made by streaming the source file through a
 * CAdESSignature into an output stream. Both co-sign paths parse the existing signature once to
 * collect its signers and certificates, extracting embedded content to a temp file when present.
 * They then sign that content, parse the new signature to collect its signers and certificates,
 * and pass the union to mergeSignersAndCertificates. That method rewrites the signers, then the
 * certificates, into the output. Temp files are passed to the deletion helper in finally blocks.
 */
package com.allevia.sign;

import com.allevia.cms.CmsManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

import ru.ZalteVio.CAdES.CAdESParameters;
import ru.ZalteVio.CAdES.CAdESSignature;
import ru.ZalteVio.CAdES.CAdESSigner;
import ru.ZalteVio.CAdES.exception.CAdESException;

/**
 * The parser, stream and temp-file helpers used throughout (withCmsParser, createOutputStream,
 * openInputStream, saveContentToFile, onlyReadStream, extractCertificates, copyStream,
 * deleteQuietly) are inherited from CmsManager.
 */
public class SignManager extends CmsManager {

    /**
     * Callback that produces basic signature bytes for a content file; coSignPkcs11 passes detach
     * as true when the existing signature carries no embedded content.
     */
    @FunctionalInterface
    public interface ContentBesSigner {
        byte[] signBes(File contentFile, boolean detach) throws Exception;
    }

    /**
     * Создание подписанного файла CAdES
     * */
    public void createCadESSignedFile(CAdESConfig cadesConfig, String outputSignFileDir, String openType) throws CAdESException, IOException {
        String tspAddress         = cadesConfig.getTspAddress();
        PrivateKey privateKey     = cadesConfig.getKeyPair().getPrivate();

        // The inner finally runs cadesSig.close() before these resources close, so the signature
        // is finished before the output stream is closed.
        try(FileInputStream fin = new FileInputStream(cadesConfig.getSourceFile());
            BufferedInputStream fis = new BufferedInputStream(fin);
            OutputStream os = createOutputStream(new File(outputSignFileDir), openType)) {
            CAdESSignature cadesSig    = new CAdESSignature(cadesConfig.isDetach());
            List<X509Certificate> x509CertList = new ArrayList<>();
            // Copies the chain element by element with a cast, so a non-X509 entry in the chain
            // throws ClassCastException before signing starts.
            int s = cadesConfig.getChainCert().size();
            for (int i = 0; i < s; i++) {
                x509CertList.add((X509Certificate) cadesConfig.getChainCert().get(i));
            }

            // Normalises an empty address to null so that "" and null reach addSigner the same
            // way.
            tspAddress = tspAddress == null || tspAddress.isEmpty() ? null : tspAddress;
            // Registers exactly one signer, taking the algorithms, key, chain, signature type, TSP
            // address, attribute tables and CRLs from the config.
            cadesSig.addSigner("JCSP", cadesConfig.getDigestAlgorithm(), cadesConfig.getEncryptionAlgorithm(), privateKey, x509CertList, cadesConfig.getType(), tspAddress,false, cadesConfig.getSignAttrTable(), cadesConfig.getUnsignAttrTable(), cadesConfig.getCRLs());
            cadesSig.setCertificateStore(cadesConfig.getCollectionStore());
            // open must come before any update call, and close after the last one.
            cadesSig.open(os);
            try {
                byte[] buffer = new byte[8192];
                int b;
                // Only the b bytes actually read are passed on; a 10000-byte file gives one
                // 8192-byte update followed by one 1808-byte update.
                while((b = fis.read(buffer)) != -1) {
                    cadesSig.update(buffer, 0, b);
                }
            } finally {
                cadesSig.close();
            }
        }
    }

    public byte[] enhanceSignedData(byte[] signedBytes, File contentFile, boolean detach,
            int signatureType, String tspAddress, List<X509Certificate> caCerts) throws Exception {

        CAdESSignature.reloadCACerts();

        String tsp = (tspAddress == null || tspAddress.isEmpty()) ? null : tspAddress;

        // Opens the content stream only when the signature is detached and a file is given;
        // otherwise null is passed, and any attached content is read from signedBytes itself.
        InputStream contentStream = (detach && contentFile != null)
                ? new BufferedInputStream(new FileInputStream(contentFile)) : null;
        try {

            CAdESSignature parsedSignature = new CAdESSignature(new ByteArrayInputStream(signedBytes), contentStream, null);
            // Only the signer at index 0 is enhanced, and the replacement store below holds just
            // that signer, so the returned bytes carry a single signer.
            CAdESSigner signer = parsedSignature.getCAdESSignerInfo(0);
            // Reuses the existing signer's digest algorithm OID, so the enhancement hashes with
            // the same algorithm as the original signature.
            CAdESSigner enhancedSigner = signer.enhance(
                    "JCSP",
                    signer.getSignerInfo().getDigestAlgorithmID().getAlgorithm().getId(),
                    caCerts,
                    tsp,
                    signatureType,
                    null);

            // A missing signature timestamp is treated as failure instead of returning an
            // unenhanced signature.
            if (enhancedSigner.getSignatureTimestampToken() == null) {
                throw new Exception("Signature enhancement failed: no signature timestamp was added (TSA unreachable or misconfigured), tsp=" + tsp);
            }

            SignerInformationStore enhancedSigners =
                    new SignerInformationStore(Collections.singletonList(enhancedSigner.getSignerInfo()));
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // Re-reads the original bytes and writes them with the signer set swapped for the
                // enhanced signer.
                CAdESSignature.replaceSigners(new ByteArrayInputStream(signedBytes), enhancedSigners, out);
                return out.toByteArray();
            }
        } finally {
            // Runs even when parsing or enhancement throws, so the content file handle is always
            // released here.
            if (contentStream != null) {
                contentStream.close();
            }
        }
    }

    public void coSignPkcs11(File existingSignatureFile, File contentFile, String outputFilePath,
            String openType, int signatureType, String tspAddress, List<X509Certificate> caCerts,
            ContentBesSigner signer) throws Exception {

        // Signers from the existing signature are added first and the new ones after, and the
        // merged signer list keeps this order; the set drops certificates that occur in both
        // signatures.
        List<SignerInformation> allSigners = new ArrayList<>();
        Set<X509Certificate> allCertificates = new HashSet<>();
        // Holders written from the parser callback
        boolean[] embeddedContent = {false};
        // One-element arrays let the parser lambda, which may only capture effectively final
        // locals, report back what it found.
        File[] fileContent = {contentFile};
        // Holds only a temp file created here, so the caller's contentFile is never passed to the
        // delete helper.
        File savedContentFile = null;
        File coSignatureFile = null;
        try {
            // First pass: if the existing signature embeds content, that content is saved to a
            // temp file and used in place of contentFile.
            withCmsParser(existingSignatureFile, openType, parser -> {
                CMSTypedStream contentStream = parser.getSignedContent();
                if (contentStream != null) {
                    fileContent[0] = saveContentToFile(contentStream, null);
                    embeddedContent[0] = true;
                }
                allSigners.addAll(parser.getSignerInfos().getSigners());
                allCertificates.addAll(extractCertificates(parser.getCertificates()));
                return null;
            });
            if (embeddedContent[0]) {
                savedContentFile = fileContent[0];
            }
            // A detached existing signature with no contentFile leaves nothing to sign.
            if (fileContent[0] == null) {
                throw new Exception("Co-sign failed: detached content file is required");
            }

            // The co-signature copies the existing one's form: attached when the content was
            // embedded, detached otherwise.
            boolean useDetach = !embeddedContent[0];
            byte[] coSignedBytes = signer.signBes(fileContent[0], useDetach);
            // BES output is used as is; any other type is enhanced with the same content file and
            // detach flag.
            if (signatureType != CAdESParameters.CAdES_BES) {
                coSignedBytes = enhanceSignedData(coSignedBytes, fileContent[0], useDetach, signatureType,
                        tspAddress, caCerts);
            }
            // The bytes are written to a file because withCmsParser reads its input from a file;
            // null is passed as the open type for this raw file.
            coSignatureFile = File.createTempFile("pkcs11_cosign_", ".sig");
            try (FileOutputStream coSignatureOut = new FileOutputStream(coSignatureFile)) {
                coSignatureOut.write(coSignedBytes);
            }
            withCmsParser(coSignatureFile, null, parser -> {
                // The signed content is read through before the signer infos are taken, as a
                // streaming CMS parser gives signer infos only after the content.
                onlyReadStream(parser.getSignedContent());
                allSigners.addAll(parser.getSignerInfos().getSigners());
                allCertificates.addAll(extractCertificates(parser.getCertificates()));
                return null;
            });
            // The existing signature file is the template, so its embedded content, if any, is
            // kept in the output, which is written with the same openType.
            mergeSignersAndCertificates(existingSignatureFile, allSigners, allCertificates,
                    new File(outputFilePath), openType);
        } finally {
            deleteQuietly(savedContentFile);
            deleteQuietly(coSignatureFile);
        }
    }

    /**
     * Метод для добавления дополнительного(нового) подписанта к существующему файлу CMS.
     * Поддерживается вертикальная схема (в 1 файле есть и данные и подпись)
     *
     * @param cadesConfig конфигурация файла
     * @param outputSignFileDir путь для сохранения подписанного файла
     * @param openType тип открытия
     * @throws IOException если возникла ошибка при работе с файлами
     * @throws Exception если произошла ошибка при обработке подписи
     */
    public void createCadESCosignedFile(CAdESConfig cadesConfig, String outputSignFileDir, String openType)
            throws Exception {
        List<SignerInformation> allSigners = new ArrayList<>();
        Set<X509Certificate> allCertificates = new HashSet<>();
        CAdESConfig coSignConfig;
        File sourceContentFile = null;
        File tempSignatureFile = null;

        // Обрабатываем исходную подпись через CmsParserCallback
        try {
            // Returns either the caller's config unchanged or, when content is embedded, a copy
            // whose source file is the extracted temp file and whose detach flag is false.
            coSignConfig = withCmsParser(cadesConfig.getSignedFile(), openType, parser -> {
                CAdESConfig config = cadesConfig;

                // Чтение подписанных данных
                CMSTypedStream signedContentStream = parser.getSignedContent();
                if (signedContentStream != null) {
                    File tempContentFile = saveContentToFile(signedContentStream, null);
                    config = new CAdESConfig.Builder()
                            .sourceFile(tempContentFile)
                            .signedFile(config.getSignedFile())
                            .type(config.getType())
                            .collectionStore(config.getCollectionStore())
                            .chain(config.getChainCert())
                            .keyPair(config.getKeyPair())
                            .tspAddress(config.getTspAddress())
                            .detach(false)
                            .signedAttributes(config.getSignAttrTable())
                            .unsignedAttributes(config.getUnsignAttrTable())
                            .digestAlgorithm(config.getDigestAlgorithm())
                            .encryptionAlgorithm(config.getEncryptionAlgorithm())
                            .crls(config.getCRLs())
                            .build();
                }

                // Чтение сертификатов и подписантов
                allSigners.addAll(parser.getSignerInfos().getSigners());
                allCertificates.addAll(extractCertificates(parser.getCertificates()));
                return config;
            });
            // A reference comparison is used on purpose: the two differ only when the callback
            // built a new config, whose source file is then a temp file that must be deleted.
            if (coSignConfig.getSourceFile() != cadesConfig.getSourceFile()) {
                sourceContentFile = coSignConfig.getSourceFile();
            }

            // The new signature goes to a temp file and is written with an empty open type, then
            // parsed back only to collect its signer and certificates.
            tempSignatureFile = File.createTempFile("temp_cosign_", ".sig");
            // Создаём новую подпись
            createCadESSignedFile(coSignConfig, tempSignatureFile.getAbsolutePath(), "");

            // Обрабатываем новую подпись через CmsParserCallback
            withCmsParser(tempSignatureFile, null, parser -> {
                // Чтение подписанных данных новой подписи (временное)
                CMSTypedStream newSignedContentStream = parser.getSignedContent();
                onlyReadStream(newSignedContentStream);

                // Объединяем подписанты
                allSigners.addAll(parser.getSignerInfos().getSigners());

                // Объединяем сертификаты
                allCertificates.addAll(extractCertificates(parser.getCertificates()));
                return null;
            });

            // Создаём итоговую подпись
            mergeSignersAndCertificates(cadesConfig.getSignedFile(), allSigners, allCertificates, new File(outputSignFileDir), openType);
        } finally {
            deleteQuietly(sourceContentFile);
            deleteQuietly(tempSignatureFile);
        }
    }

    /**
     * Заменяет подписантов и сертификаты в подписанном файле, создавая обновленный файл подписи.
     *
     * @param signedFile исходный файл подписи
     * @param allSigners список подписантов
     * @param allCertificates набор сертификатов
     * @param outputFile файл, в который сохраняется результат
     * @param openType тип открытия файла
     * @throws IOException если возникла ошибка при работе с файлами
     * @throws CAdESException если произошла ошибка при замене подписантов или сертификатов
     */
    private void mergeSignersAndCertificates(File signedFile, List<SignerInformation> allSigners,
                                             Set<X509Certificate> allCertificates, File outputFile, String openType) throws Exception {
        // Создаём итоговую подпись
        File tempSignerFile = null;
        // Each rewrite step streams from one file into the next: the input goes to tempSignerFile
        // with the signers replaced, then to tempSignatureFile with the certificates replaced, and
        // finally to the output.
        File tempSignatureFile = null;
        try {
            tempSignerFile = File.createTempFile("replaced_signer_", ".bin");
            tempSignatureFile = File.createTempFile("replaced_certs_", ".bin");
            try (InputStream finalFisIn = openInputStream(signedFile, openType);
                 FileOutputStream finalOut = new FileOutputStream(tempSignerFile)) {
                // The store takes allSigners in list order, existing signers first and the new
                // ones after.
                SignerInformationStore finalSignerInfo = new SignerInformationStore(allSigners);
                // The template is opened with openType, and the resulting signature is written out
                // with the same openType at the end.
                CMSSignedDataParser.replaceSigners(finalFisIn, finalSignerInfo, finalOut);
            } catch (Exception e) {
                throw new CAdESException("Failed to replace signers", e, 0);
            }

            // Обновляем сертификаты
            try (FileInputStream finalSignerFisIn = new FileInputStream(tempSignerFile);
                 FileOutputStream finalCertOut = new FileOutputStream(tempSignatureFile)) {
                // The certificate store is built from the merged set, so certificates from both
                // the existing and the new signature end up in the result.
                JcaCertStore certStore = new JcaCertStore(allCertificates);
                CMSSignedDataParser.replaceCertificatesAndCRLs(finalSignerFisIn, certStore, null, null, finalCertOut);
            } catch (Exception e) {
                throw new CAdESException("Failed to replace certificates", e, 0);
            }

            // Копируем результат в итоговый выходной файл
            try (FileInputStream finalSignatureFisIn = new FileInputStream(tempSignatureFile);
                 BufferedInputStream finalSignatureCertBis = new BufferedInputStream(finalSignatureFisIn);
                 OutputStream finalSignatureOutputStream = createOutputStream(outputFile, openType)) {
                // Copies the finished signature into the output stream opened with openType.
                copyStream(finalSignatureCertBis, finalSignatureOutputStream);
            }
        } finally {
            // Runs on success and on failure, so the two intermediate files are handed to the
            // deletion helper in both cases.
            deleteQuietly(tempSignerFile);
            deleteQuietly(tempSignatureFile);
        }
    }
}
