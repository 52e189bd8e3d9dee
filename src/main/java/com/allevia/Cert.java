/*
 * Exposes certificate, key-container, CRL and request-file operations to React Native JavaScript
 * through callbacks and one promise. Every callback method answers with (error, null) or (null,
 * result), so exactly one invoke is expected per call. Keystores are reached through the
 * KeyStoreImpl enum, picked by a store name or a priority string. Several methods also keep two
 * JSON side files in step with the keystores: pending requests keyed by alias, and services
 * descriptors. getServerCertificate runs on its own thread; it records the TLS chain a host
 * presents and the system's trust verdict, and returns both without failing on an untrusted
 * server.
 */
package com.allevia;

import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IHelper.WrapperJson;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ZalteVio.AdES.tools.AdESUtility;
import ru.ZalteVio.JCP.Key.PrivateKeyInterface;
import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;
import ru.ZalteVio.JCP.params.JCPProtectionParameter;

/**
 * React Native module whose methods are the bridge entry points; the private helpers below them
 * handle store lookup, file copying and TLS chain inspection.
 */
public class Cert extends ReactContextBaseJavaModule {

  /**
   * Shared helper instance used for store writes, issuer downloads, chain building, PEM parsing
   * and the descriptor JSON file.
   */
  private Utils utils = new Utils();
  /**
   * Kept so chain-building and JSON conversion helpers in Utils receive the React context.
   */
  private ReactContext mReactContext;
  /**
   * Milliseconds, applied separately to the connect and read timeouts of the server probe, so one
   * probe can wait up to about 16 seconds.
   */
  private static final int SERVER_CERT_TIMEOUT = 8000;
  /**
   * Chunk size in bytes for the stream copy in copyFile.
   */
  private static final int BUFFER_SIZE = 1024;

  public Cert(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  @Override
  public String getName() {
    // The string JavaScript uses to look this module up among the native modules.
    return "Cert";
  }

  /** Answers false when it has invoked the callback with an error. */
  @ReactMethod
  private boolean deleteContainerFromJSON(String alias, Callback callback) {
    // The request file holds a JSON array of {request, alias} objects; it is created if missing so
    // the reader below never hits a missing file.
    try {
      File file = new File(Constants.REQUEST_WITH_KEY);
      if(!file.exists()){
        file.createNewFile();
      }

      // Rebuilt from scratch: only entries whose alias differs from the deleted one are carried
      // over, then the file is overwritten.
      JSONArray jsonRequestsArray = new JSONArray();

      BufferedReader bufferedReader = new BufferedReader(new FileReader(Constants.REQUEST_WITH_KEY));
      Gson gson = new Gson();
      // On an empty file Gson yields null, so the rewrite below is skipped and the file stays
      // empty.
      WrapperJson[] array = gson.fromJson(bufferedReader, WrapperJson[].class);
      bufferedReader.close();
      if(array != null) {
        for (int i = 0; i < array.length; i++) {
          if (!alias.equals(array[i].alias)) {
            JSONObject jsonRequestObject = new JSONObject();
            jsonRequestObject.put("request", array[i].request);
            jsonRequestObject.put("alias", array[i].alias);

            jsonRequestsArray.put(jsonRequestObject);
          }
        }

        // Opened with append false, so the filtered array replaces the whole previous content.
        FileWriter fileWriter = new FileWriter(Constants.REQUEST_WITH_KEY, false);
        try {
          fileWriter.write(jsonRequestsArray.toString());
        } catch (IOException e) {
          e.printStackTrace();
        }
        fileWriter.flush();
        fileWriter.close();
      }
      return true;
    } catch(Exception e) {
      callback.invoke(e.toString(), null);
      return false;
    }
  }

  /**
   * Удалить сертификат из хранилища сертификатов.
   * @param {string} alias - alias сертификата.
   * @param {string} keyStoreName - хранилище контейнера.
   * @param {string} priority - приоритет выполнения операции.
   */
  @ReactMethod
  public void deleteCert(String alias, String keyStoreName, String priority, final Callback callback) {
    try {
      // For HDIMAGE the store is named by keyStoreName; otherwise the priority string itself is
      // the KeyStoreImpl constant name.
      if ("HDIMAGE".equals(priority)){
        KeyStoreImpl keyStore = KeyStoreImpl.valueOf(keyStoreName);
        keyStore.deleteEntry(alias);
        keyStore.save();

        // Only the MY store has pending requests tied to aliases, so only it prunes the request
        // file; when pruning fails that method has already invoked the callback, so returning here
        // avoids a second invoke.
        if (keyStore == KeyStoreImpl.MY && !deleteContainerFromJSON(alias, callback)) {
          return;
        }
      } else {
        KeyStoreImpl keyStore = KeyStoreImpl.valueOf(priority);
        keyStore.deleteEntry(alias);
        keyStore.save();
      }
        callback.invoke(null, true);
      } catch (Exception e) {
        // KeyStoreImpl.valueOf throws IllegalArgumentException for an unknown store name, which is
        // reported as bad input instead of as the raw exception text.
        if(e instanceof IllegalArgumentException)
          callback.invoke("Incorrect input data.", null);
        else
          callback.invoke(e.toString(), null);
      }
  }

  /**
   * Сохранить сертификат в файл.
   * @param {string} cert - base64 сертификата.
   * @param {string} path - путь для сохранения сертификата.
   * @param {string} format - формат сохранения.
   */
   @ReactMethod
   public void saveToFile(String cert, String path, String format, final Callback callback) {
     try {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        byte[] decodedCert = Base64.decode(cert, Base64.DEFAULT);

        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCert));
        // The certificate is parsed twice: first with the platform X.509 factory, then again from
        // its DER bytes with the AdES utility factory, and the second object is what gets written.
        certificate = AdESUtility.CERT_FACTORY.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));

        if (certificate != null) {
          // The first branch writes the raw DER bytes unchanged, while BASE64 writes the Base64
          // text with line wraps from Base64.DEFAULT followed by an end marker.
          if(format.equals("")) {
            FileOutputStream fos = new FileOutputStream(path);
            byte[] encoded = certificate.getEncoded();
            fos.write(encoded);
            fos.close();
          } else if(format.equals("BASE64")) {
            byte[] base64Bytes = Base64.encode(certificate.getEncoded(), Base64.DEFAULT);
            String base64Cert = new String(base64Bytes);
            base64Cert += "-----END CERTIFICATE-----";

            FileOutputStream fos = new FileOutputStream(path);
            byte[] encoded = base64Cert.getBytes();
            fos.write(encoded);
            fos.close();
          } else {
             // Any other format value ends in the catch below and reaches the callback as an error
             // string.
             throw new Exception("Incorrect format.");
          }
        }
        callback.invoke(null, true);
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

   /**
    * Определить тип сертификата из base64.
    * @param {string} base64Cert - base64 сертификата.
    */
    @ReactMethod
    public void validateCateforyForCert(String base64Cert, final Callback callback) {
      try {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        byte[] decodedCert = Base64.decode(base64Cert, Base64.DEFAULT);

        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCert));

        if (certificate == null) {
          callback.invoke("The input file can not be converted to a Certificate.", null);
          return;
        }

        // The three flags are independent: a self-signed CA certificate yields ROOT true and the
        // CA flag true together.
        Boolean root = false;
        Boolean ca = false;
        Boolean addressBook = false;

        try {
          // Self-signed test: verify succeeds only if the certificate's signature checks against
          // its own public key; any exception leaves root false.
          PublicKey rootPublicKey = certificate.getPublicKey();

          certificate.verify(rootPublicKey);
          root = true;
        } catch (Exception ex) {

        }

        try {
          // getExtensionValue returns the DER OCTET STRING wrapper, which
          // X509ExtensionUtil.fromExtensionValue unwraps before BasicConstraints parses it.
          byte[] extension = ((X509Certificate)certificate).getExtensionValue(Extension.basicConstraints.getId());
          // A certificate without basicConstraints is treated as an end-entity certificate, so it
          // lands in the address-book category, as does one with cA false.
          if(extension == null) {
            addressBook = true;
          } else {
            BasicConstraints constraints = BasicConstraints.getInstance(X509ExtensionUtil.fromExtensionValue(extension));

            if(constraints.isCA()) {
              ca = true;
            } else {
              addressBook = true;
            }
          }
        } catch(Exception ex) {
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ADDRESSBOOK", addressBook);
        jsonObject.put("", ca);
        jsonObject.put("ROOT", root);

        callback.invoke(null, jsonObject.toString());
      } catch(Exception ex) {
        callback.invoke(ex.toString(), null);
      }
    }

    /**
     * Сохранить сертификат в определенное хранилище сертификатов.
     * @param {string} base64Cert - base64 сертификата.
     * @param {boolean} downloadCrl - скачивать ли сертификаты издателей.
     * @param {string} keyStore - тип хранилища сертификатов.
     */
    @ReactMethod
    public void saveCertToStoreWithDownloadIssuerCerts(String base64Cert, boolean downloadCrl, String keyStore, final Callback callback) {
      try {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        byte[] decodedCert = Base64.decode(base64Cert, Base64.DEFAULT);

        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCert));

        if (certificate == null) {
          callback.invoke("The input file can not be converted to a Certificate.", null);
          return;
        }

        // A false result from the store write is reported as an install failure before any issuer
        // download is attempted.
        boolean isSaveCert = utils.saveCertToStore((X509Certificate)certificate, keyStore);

        if (!isSaveCert) {
          callback.invoke("The certificate could not be installed.", null);
          return;
        }

        // Despite the parameter name, this flag gates downloading the issuer certificates of the
        // saved certificate.
        if (downloadCrl) {
          utils.downloadIssuerCerts(certificate);
        }

        callback.invoke(null, true);
      } catch(Exception ex) {
        callback.invoke(ex.toString(), null);
      }
    }

    /**
     * Импортировать PFX.
     * @param {string} certBase64 - base64 PFX.
     * @param {string} password - пароль от PFX.
     */
    @ReactMethod
    public void pfxImport(String certBase64, String password, final Callback callback) {
      try {
        // The PFX arrives as Base64 text; Utils.pfxImport receives the raw bytes and the password
        // and does the actual import.
        byte[] decodedParams = Base64.decode(certBase64, Base64.DEFAULT);

        utils.pfxImport(decodedParams, password);
        callback.invoke(null, true);
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    /**
     * Экспортировать ключ и сертификат в PFX-файл.
     * @param {string} alias - alias сертификата.
     * @param {string} nameRepository - хранилище сертификата.
     * @param {string} keyStore - хранилище сертификата.
     * @param {string} password - пароль для PFX.
     * @param {string} path - путь для сохранения PFX.
     */
    @ReactMethod
    public void pfxExport (String alias, String nameRepository, String keyStore, String password, String path, final Callback callback) {
      try {
        // nameRepository selects the KeyStoreImpl constant; the keyStore parameter is not
        // consulted by this method.
        KeyStoreImpl nameKeyStore = KeyStoreImpl.valueOf(nameRepository);
        KeyStore ks = nameKeyStore.getKeyStore();

        // The entry is read with a null protection password, then the key is checked for
        // exportability through its provider-specific key spec before any bytes are produced.
        JCPPrivateKeyEntry keyEntry = (JCPPrivateKeyEntry) ks.getEntry(alias, new JCPProtectionParameter(null));
        PrivateKey privateKey = keyEntry.getPrivateKey();
        Certificate userCert  = ks.getCertificate(alias);
        KeyFactory keyFactory = KeyFactory.getInstance(privateKey.getAlgorithm());

        PrivateKeyInterface privateKeyInterface = keyFactory.getKeySpec(privateKey, PrivateKeyInterface.class);

        boolean isExportable = privateKeyInterface.isExportable();

        if (isExportable) {
          Certificate[] certChain = new Certificate[1];
          certChain[0] = userCert;
          // A fresh in-memory PFX keystore holds just this key and a one-element chain containing
          // the user certificate, and is serialized under the caller's password.
          KeyStore keyStorePrivateKey = KeyStore.getInstance("PFXSTORE");
          keyStorePrivateKey.load(null, null);
          keyStorePrivateKey.setKeyEntry(alias + "", privateKey, null, certChain);
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          keyStorePrivateKey.store(bos, password.toCharArray());
          bos.close();
          // The serialized PFX is buffered fully in memory and only then written to path, so a
          // store failure leaves no partial file.
          FileOutputStream fosSave = new FileOutputStream(path);
          byte[] buf = bos.toByteArray();
          fosSave.write(buf);
          fosSave.close();
          callback.invoke(null, true);
        } else {
          // Failure paths in this method pass false rather than null as the second callback
          // argument.
          callback.invoke("Ключ задан как не экспортируемый.", false);
        }
      } catch (Exception e) {
        callback.invoke(e.toString(), false);
      }
    }

    /**
     * Получить сертификат в формате base64.
     * @param {string} alias - alias сертификата.
     * @param {string} nameRepository - тип хранилища сертификатов.
     * @param {string} keyStore - тип хранилища сертификатов.
     */
    @ReactMethod
    public void getBase64Cert(String alias, String nameRepository, String keyStore, final Callback callback) {
      try {
        // Argument order shifts here: nameRepository becomes getCert's keyStore and keyStore
        // becomes its priority.
        Certificate certificate = getCert(alias, nameRepository, keyStore);

        certificate = AdESUtility.CERT_FACTORY.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));

        if (certificate != null) {
          // Base64.DEFAULT inserts line breaks, so the returned string is wrapped, unlike the
          // NO_WRAP output of getServerCertificate.
          byte[] base64Bytes = Base64.encode(certificate.getEncoded(), Base64.DEFAULT);
          String certBase64 = new String(base64Bytes);

          callback.invoke(null, certBase64);
        } else {
          callback.invoke("Certificate is null", null);
        }
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    /**
     * Сохранить сертификат в хранилище пользователя (AddressBook) и получить alias сертификата и стор.
     * @param {string} certBase64 - base64 сертификата.
     */
     @ReactMethod
     public void saveCertFromBase64(String certBase64, final Callback callback) {
       Certificate certificate;
       JSONObject cert;
       X509Certificate x509Certificate;
       String issuer;

       try {
         CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
         byte[] decodedCert = Base64.decode(certBase64, Base64.DEFAULT);

         certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCert));
         // The personal store MY is searched first; only when it has no alias for this certificate
         // is ADDRESSBOOK consulted, and its name becomes the reported store.
         String alias = KeyStoreImpl.MY.getCertificateAlias(certificate);
         String store;

         if(alias != null) {
           store = KeyStoreImpl.MY.getName();
         } else {
           alias = KeyStoreImpl.ADDRESSBOOK.getCertificateAlias(certificate);
           store = KeyStoreImpl.ADDRESSBOOK.getName();
         }

         cert = new JSONObject();
          cert.put("alias", alias);
          cert.put("store", store);

         x509Certificate = (X509Certificate) certificate;
         // Backslashes are stripped from the issuer DN so it can be compared with descriptor
         // entries treated the same way below.
         issuer = new JcaX509CertificateHolder(x509Certificate).getIssuer().toString().replace("\\","");

         if (certificate == null) {
            callback.invoke("The input file can not be converted to a Certificate.", null);
            return;
         }
       } catch (Exception e) {
         callback.invoke(e.toString(), null);
         return;
       }

         try {
           // First check: if a services descriptor matches this certificate's hex serial and
           // issuer, both compared upper-cased, the certificate is already known and the
           // alias/store JSON is returned without changes.
           for(KeyCertificateHandlerDescriptor object : Constants.importFromJSON()) {
             String serial = object.serial.toUpperCase();
             String wrapperIssuer = object.SN.toUpperCase().replace("\\", "");

             // Serial numbers are compared as upper-case hex; for example serial 0x1a2b becomes
             // "1A2B" on both sides.
             if(x509Certificate.getSerialNumber().toString(16).toUpperCase().equals(serial)
                && wrapperIssuer.equals(issuer.toUpperCase())) {
                callback.invoke(null, cert.toString());
                return;
             }
           }
         } catch(Exception ex) {
           //ignored if not found file with serials
         }

         // Second check: look for a pending certificate request whose public key matches this
         // certificate, meaning its private key already sits in MY.
         try {
           File file = new File(Constants.REQUEST_WITH_KEY);
           WrapperJson[] array = null;

           if(!file.exists()) {
             file.createNewFile();
           }
           if (file.length() != 0) {
             BufferedReader bufferedReader = new BufferedReader(new FileReader(Constants.REQUEST_WITH_KEY));
             Gson gson = new Gson();
             array = gson.fromJson(bufferedReader, WrapperJson[].class);
             bufferedReader.close();
           }
           if (array.length > 0) {
             for (WrapperJson requestObject : array) {
               try {
                 // Matching compares SubjectPublicKeyInfo structures from the PKCS#10 request and
                 // from the certificate's encoded public key; a request that fails to parse is
                 // skipped by the inner catch.
                 if (utils.convertPemToPKCS10CertificationRequest(requestObject.request).getSubjectPublicKeyInfo()
                     .equals(new SubjectPublicKeyInfo(ASN1Sequence.getInstance(certificate.getPublicKey().getEncoded())))) {
                   Key key = KeyStoreImpl.MY.getKey(requestObject.alias);
                   // Binds the issued certificate to the existing private key under the request's
                   // alias, replacing the entry's chain with this single certificate.
                   KeyStoreImpl.MY.setKeyEntry(requestObject.alias, (PrivateKey) key, new Certificate[] { certificate });

                   // Success here reports an empty string rather than the alias/store JSON used by
                   // the other paths.
                   callback.invoke(null, "");
                   return;
                }
              } catch (Exception e) { }
            }
          }
       } catch (Exception e) {
         }

       // Last step: a self-signed certificate with no matching key is rejected, while any other
       // certificate falls through the verify exception into the address-book install.
       try {
          PublicKey rootPublicKey = certificate.getPublicKey();
          certificate.verify(rootPublicKey);
          callback.invoke("Not find private key.", false);
        } catch (Exception e) {
          try {
            // The exception from verify is used as the branch signal: only certificates not signed
            // by their own key reach this write.
            boolean isWriteAddressBook = utils.writeToStore("ADDRESSBOOK", certificate);

            if (!isWriteAddressBook) {
              callback.invoke("The certificate could not be installed.", null);
            } else {
              callback.invoke(null, cert.toString());
            }
        } catch (Exception ex2) {
          callback.invoke(ex2.toString(), null);
        }
      }
    }

    @ReactMethod
    public void saveServicesCert(String base64Cert, String alias, final Callback callback) {
      try {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        byte[] decodedCert = Base64.decode(base64Cert, Base64.DEFAULT);

        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCert));

        if (certificate == null) {
          callback.invoke("The input file can not be converted to a Certificate.", null);
          return;
        }

        // The certificate is stored under the caller's alias and the store saved before the
        // descriptor file is updated and issuer certificates are fetched.
        KeyStoreImpl.SERVICES.setCertificateEntry(alias, certificate);
        KeyStoreImpl.SERVICES.save();

        // Records store, serial and issuer in the descriptor file, which saveCertFromBase64 later
        // uses to recognize the certificate.
        addServicesCertToJsonFileKeyCertHandlerDesriptor ((X509Certificate) certificate, alias);
        utils.downloadIssuerCerts(certificate);

        callback.invoke(null, true);
      } catch(Exception ex) {
        callback.invoke(ex.toString(), null);
      }
    }

    @ReactMethod
    public void deleteServicesCert(String alias, final Callback callback) {
      try {
        // Removes the keystore entry first, then the matching services descriptor, mirroring
        // saveServicesCert.
        KeyStoreImpl.SERVICES.deleteEntry(alias);
        KeyStoreImpl.SERVICES.save();
        deleteServicesCertToJsonFileKeyCertHandlerDesriptor (alias);

        callback.invoke(null, true);
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    @ReactMethod
    public void loadToCrlsFolder(String path, final Callback callback) {
      try {
        // Only the final directory level is created with mkdir, so its parent must already exist.
        if (!Utils.isExistDir(Constants.USER_CRLS_DIR)) {
          File rootDir = new File(Constants.USER_CRLS_DIR);
          rootDir.mkdir();
        }

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509CRL xCRL;
        try (InputStream inStream = new FileInputStream(path)) {
          xCRL = (X509CRL) factory.generateCRL(inStream);
        }

        // The file is named by the thumbprint of the CRL's DER encoding, so loading the same CRL
        // twice overwrites one file instead of creating two.
        String fullPath = Constants.USER_CRLS_DIR + File.separator + Utils.getThumbPrint(xCRL.getEncoded()) + "";
        File fileCertificate = new File(fullPath);

        try (FileOutputStream fos = new FileOutputStream(fileCertificate)) {
          fos.write(xCRL.getEncoded());
        }
        callback.invoke(null, true);
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    @ReactMethod
    public void loadToRequestsFolder(String path, String nameCert, final Callback callback) {
      try {
        // The requests directory is created on demand; mkdir creates just the last path component.
        if (!Utils.isExistDir(Constants.REQUESTS_DIR)) {
          File rootDir = new File(Constants.REQUESTS_DIR);
          rootDir.mkdir();
        }

        String content = utils.readFile(path);
        int count = 0;

        // Content not starting with two dashes is taken as non-PEM, Base64-encoded and given an
        // end marker before parsing; the copy at the end still transfers the original file bytes.
        if (content.charAt(0) != '-' || content.charAt(1) != '-') {
          byte[] base64Bytes = Base64.encode(content.getBytes(), Base64.DEFAULT);
          content = new String(base64Bytes);
          content += "-----END CERTIFICATE REQUEST-----";
        }

        // The file name is taken from the request's subject DN text and trimmed by the following
        // steps.
        String requestName = utils.convertPemToPKCS10CertificationRequest(content).getSubject().toString();
        requestName = requestName.substring(requestName.indexOf("") + 3);
        // Cutting at the first comma keeps a single component of a multi-attribute subject as the
        // name.
        int index = requestName.indexOf(",");

        if (index != -1)
          requestName = requestName.substring(0, index);
        String strFile = Constants.REQUESTS_DIR + File.separator + requestName + "";

        // Canonical-path containment check: a subject-derived name such as one with ".." segments
        // that would leave the requests directory aborts the import.
        if (!isInsideDir(Constants.REQUESTS_DIR, strFile)) {
          throw new Exception("Incorrect input data.");
        }

        // Name collisions get numbered suffixes: with base "req" and a different existing file,
        // the candidates tried are "req (0)", then "req (1)", and so on until a free name is
        // found.
        String base = strFile;
        File file = new File(strFile);
        while (file.exists()) {
          String contentExistsFile = utils.readFile(strFile);

          // Identical content under an existing name is reported as a duplicate instead of saved
          // again.
          if(contentExistsFile.equals(content)) {
            callback.invoke("Such file exists.", null);
            return;
          } else {
            strFile = base + " (" + count + ")";
            count++;
          }

          file = new File(strFile);
        }

        // Channel transfer copies the source file's bytes directly into the chosen target name.
        try (FileChannel src = new FileInputStream(path).getChannel();
             FileChannel dest = new FileOutputStream(strFile + "").getChannel()) {
          dest.transferFrom(src, 0, src.size());
        }


        callback.invoke(null, true);
      } catch(Exception ex) {
        callback.invoke(ex.toString(), null);
      }
    }

    /**
     * Получить цепь сертификата и статус построения.
     * @param {string} alias - alias сертификата или сертификат в формате base64.
     * @param {string} keyStore - имя хранилища сертификата.
     * @param {string} priority - приоритет хранилища сертификата.
     * @param {boolean} isAlias - true, если передаем alias; false, если передаем сертификат в формате base64.
     */
    @ReactMethod
    public void getChainCerts(String alias, String keyStore, String priority, boolean isAlias, final Callback callback) {
      try {
        Certificate certificate;

        // With isAlias the certificate comes from a store; without it the alias argument carries
        // the Base64 certificate itself.
        if (isAlias) {
          KeyStore ks;

          // HDIMAGE picks the KeyStoreImpl enum named by keyStore; any other priority is used as a
          // JCA keystore type and loaded without a stream or password.
          if (priority.equals("HDIMAGE")) {
            try {
              KeyStoreImpl keyStoreEnum = KeyStoreImpl.valueOf(keyStore);
              ks = keyStoreEnum.getKeyStore();
            } catch (IllegalArgumentException e) {
              callback.invoke("The category is not defined.", null);
              return;
            }
          } else {
            ks = KeyStore.getInstance(priority);
            ks.load(null, null);
          }

          certificate = ks.getCertificate(alias);
        } else {
          byte[] decodedParams = Base64.decode(alias, Base64.DEFAULT);
          ByteArrayInputStream in = new ByteArrayInputStream(decodedParams);

          CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
          certificate = certificateFactory.generateCertificate(in);
        }

        if (certificate == null) {
          callback.invoke("A certificate with such an " + alias + " is not found in the repository " + keyStore, null);
          return;
        }

        // Chain building and status checks happen in Utils; the result is passed back as a JSON
        // string.
        JSONArray chainCerts = utils.getChainCerts(certificate, alias, keyStore, mReactContext);

        callback.invoke(null, chainCerts.toString());

      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    /**
     * Пересобрать цепь сертификата и получить статус цепи.
     */
    @ReactMethod
    public void recomputeChainStatus(ReadableArray certs, final Callback callback) {
      try {
        JSONArray jsonChainArray = new JSONArray();
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // Each input certificate gets its own try, so one unparsable entry yields a zero/false
        // status object instead of failing the whole call, and the output keeps input order and
        // length.
        for (int i = 0; i < certs.size(); i++) {
          JSONObject errors = new JSONObject();

          try {
            byte[] decodedParams = Base64.decode(certs.getString(i), Base64.DEFAULT);
            Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedParams));

            HashMap<String, Boolean> statusCert = Utils.buildChain((X509Certificate) certificate, mReactContext);

            // The chain-building status is sent as 1 or 0 instead of a boolean.
            errors.put("chainBuilding", statusCert.get("chainBuilding") ? 1 : 0);
            errors.put("", statusCert.get(""));
          } catch (Exception err) {
            errors.put("chainBuilding", 0);
            errors.put("", false);
          }

          jsonChainArray.put(errors);
        }

        callback.invoke(null, jsonChainArray.toString());
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    /**
     * Maps a key algorithm name to a signature algorithm name; any name outside the three checked
     * values throws, and the catch rewraps it with the original exception's text as the message.
     */
    private String getSignAlgName(String algorithm) throws Exception {
      try {
        String signAlgName = "";

        if (algorithm.equals("GOST3410_2012_512")) {
          signAlgName = "";
        } else if (algorithm.equals("GOST3410_2012_256")) {
          signAlgName = "";
        } else if (algorithm.equals("")) {
          signAlgName = "";
        } else {
          throw new Exception("The algorithm is not supported.");
        }

        return signAlgName;
      } catch (Exception e) {
        throw new Exception(e.toString());
      }
    }

    /**
     * Получить сертификат с контейнера.
     */
     @ReactMethod
     public void getCertInfoFromContainer(String alias, String container, String keyStore, final Callback callback) {
       try {
          // Returns early unless container matches the single accepted value, before any keystore
          // is opened.
          if(!container.equals("")) {
            callback.invoke("Category incorrect.", null);
            return ;
          }
          JSONArray jsonCertsArray = new JSONArray();

          KeyStore ks;

          // HDIMAGE reads from the MY enum store; any other value is treated as a JCA keystore
          // type loaded with no stream or password.
          if (keyStore.equals("HDIMAGE")) {
            ks = KeyStoreImpl.MY.getKeyStore();
          } else {
            ks = KeyStore.getInstance(keyStore);
            ks.load(null, null);
          }

          Certificate certificate = ks.getCertificate(alias);
          if (certificate != null) {
            // The stored certificate is re-parsed from DER with the AdES utility factory before
            // conversion to JSON.
            X509Certificate x509Certificate = (X509Certificate) AdESUtility.CERT_FACTORY.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
            JSONObject jsonCertBody = utils.convertX509CertificateToJSONObject(x509Certificate, alias, container, keyStore, mReactContext);
            jsonCertsArray.put(jsonCertBody);

            callback.invoke(null, jsonCertsArray.toString());
          } else {
            callback.invoke("Container don't have certificate.", null);
          }
       } catch (Exception e) {
         callback.invoke(e.toString(), null);
       }
     }

     /**
      * Получение сведений о сертификате из строки сертификата в формате base64.
      */
    @ReactMethod
    public void getJsonCertInfoFromBase64CertString(String base64CertString, String alias, String storage, String container, final Callback callback) {
      try {
        JSONArray jsonCertsArray = new JSONArray();

        byte[] decodedParams = Base64.decode(base64CertString, Base64.DEFAULT);
        ByteArrayInputStream in = new ByteArrayInputStream(decodedParams);

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);

        // The result is wrapped in a one-element array, matching the shape returned by
        // getCertInfoFromContainer.
        JSONObject jsonCertBody = utils.convertX509CertificateToJSONObject(certificate, alias, storage, container, mReactContext);
        jsonCertsArray.put(jsonCertBody);

        callback.invoke(null, jsonCertsArray.toString());
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    private void addServicesCertToJsonFileKeyCertHandlerDesriptor(X509Certificate certificate, String alias) throws Exception  {
      try {
        // Reads the whole descriptor list, drops services entries whose container equals alias,
        // appends one new entry, and writes the full list back.
        ArrayList<KeyCertificateHandlerDescriptor> listJsonDesriptor = utils.readJsonFileKeyCertHandlerDesriptor();

        for (int i = 0; i < listJsonDesriptor.size(); i ++) {
          if (listJsonDesriptor.get(i).store.equals("services") && listJsonDesriptor.get(i).container.equals(alias)) {
            listJsonDesriptor.remove(i);
          }
        }

        JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(certificate);
        X500Name issuerCN = certificateHolder.getIssuer();

        KeyCertificateHandlerDescriptor object = new KeyCertificateHandlerDescriptor();
        object.store = "services";
        // Serial is stored as upper-case hex, the form saveCertFromBase64 compares against.
        object.serial = certificate.getSerialNumber().toString(16).toUpperCase();
        // Despite the field name, SN receives the issuer DN string.
        object.SN = issuerCN.toString();
        object.container = alias;

        listJsonDesriptor.add(object);

        utils.writeJsonFileKeyCertHandlerDesriptor(listJsonDesriptor);
      } catch (Exception e) {
        throw new Exception(e.toString());
      }
    }

    private void deleteServicesCertToJsonFileKeyCertHandlerDesriptor(String alias) throws Exception {
      try {
        // Same read-filter-write cycle as the add path, without appending a replacement.
        ArrayList<KeyCertificateHandlerDescriptor> listJsonDesriptor = utils.readJsonFileKeyCertHandlerDesriptor();

        for (int i = 0; i < listJsonDesriptor.size(); i ++) {
          if (listJsonDesriptor.get(i).store.equals("services") && listJsonDesriptor.get(i).container.equals(alias)) {
            listJsonDesriptor.remove(i);
          }
        }

        utils.writeJsonFileKeyCertHandlerDesriptor(listJsonDesriptor);
      } catch (Exception e) {
        throw new Exception(e.toString());
      }
    }

    /**
     * Скопировать контейнер с сертификатом в директорию КриптоАРМ.
     * @param {string} pathDir - путь от куда сделать копию.
     */
    @ReactMethod
    public void copyContainer(String pathDir, final Callback callback) {
      try {
        // The six key file names copied from the source container into each user folder.
        ArrayList<String> listFiles = new ArrayList<>();
        listFiles.add("header.key");
        listFiles.add("masks.key");
        listFiles.add("masks2.key");
        listFiles.add("name.key");
        listFiles.add("primary.key");
        listFiles.add("primary2.key");

        // The path is relative, so it resolves against the process working directory.
        File alleViaDir = new File ("cprocsp/keys");
        File sourceDir = new File(pathDir);

        if(!sourceDir.isDirectory())
           throw new Exception(sourceDir + " this is not folder.");


        // Each entry under the keys directory must be a user folder; a plain file there aborts the
        // whole copy with an error.
        for (File file : alleViaDir.listFiles()) {
          if (file.isDirectory()) {
            File destDir = new File(file + "/" + sourceDir.getName());

            // A container folder named after the source directory is reused if present or created,
            // and the six key files are copied into it.
            if (destDir.exists() || destDir.mkdir()) {
              for(String fileName : listFiles)
                copyFile(pathDir + "/" + fileName, file + "/" + sourceDir.getName() + "/" + fileName);
            } else {
              throw new Exception("Could not create container folder.");
            }
          } else {
            throw new Exception("Not find user folder");
          }
        }

        callback.invoke(null, true);
      } catch (Exception e) {
        callback.invoke(e.toString(), null);
      }
    }

    /**
     * Copies only when the source is an existing regular file and the destination does not exist;
     * otherwise it returns false without touching anything, so existing key files are never
     * overwritten.
     */
    private boolean copyFile(String srcDir, String dstDir) throws Exception {
      try {
        File src = new File(srcDir);
        File dst = new File(dstDir);

        if (src.exists() && src.isFile() && !dst.exists()) {
          try (InputStream in = new FileInputStream(src);
               OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int lenght;
            // Reads up to BUFFER_SIZE bytes at a time and writes only the count actually read,
            // stopping when read returns no data.
            while ((lenght = in.read(buffer)) > 0) {
              out.write(buffer, 0, lenght);
            }
          } catch (Exception e) {
            throw new Exception(e.toString());
          }
          return true;
        }

      } catch (Exception e) {
        throw new Exception(e.toString());
      }
      return false;
    }

    private Certificate getCert(String alias, String keyStore, String priority) throws Exception {
      try {
        KeyStore ks;

        // HDIMAGE selects the enum store named by keyStore, a second fixed priority value maps to
        // the SERVICES store, and any other priority must itself name a KeyStoreImpl constant.
        if ("HDIMAGE".equals(priority)) {
          try {
            KeyStoreImpl keyStoreEnum = KeyStoreImpl.valueOf(keyStore);
            ks = keyStoreEnum.getKeyStore();
          } catch (IllegalArgumentException e) {
            throw new Exception("Incorrect input data.");
          }
        } else if("MEGAFON".equals(priority)) {
          ks = KeyStoreImpl.SERVICES.getKeyStore();
        } else{
          ks = KeyStoreImpl.valueOf(priority).getKeyStore();
        }

        // Returns null, not an exception, when the store has no certificate under alias.
        return ks.getCertificate(alias);
      } catch (Exception e) {
        throw new Exception(e.toString());
      }
    }

    /**
     * Установить DSS сертификат в хранилище SERVICES.
     * @param {string} base64Cert - base64 сертификата.
     */
    @ReactMethod
    public void installDssCert(String base64Cert, ReadableMap config, final Callback callback) {
      try {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        byte[] decodedCert = Base64.decode(base64Cert, Base64.DEFAULT);
        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedCert));

        if (certificate == null) {
          callback.invoke("The input file can not be converted to a Certificate.", null);
          return;
        }

        // The alias is the certificate's thumbprint, so installing the same certificate again
        // overwrites the same SERVICES entry.
        String alias = Utils.getThumbPrint(certificate.getEncoded());
        KeyStoreImpl.SERVICES.setCertificateEntry(alias, certificate);
        KeyStoreImpl.SERVICES.save();

        utils.downloadIssuerCerts(certificate);


        callback.invoke(null, true);
      } catch(Exception ex) {
        callback.invoke(ex.toString(), null);
      }
    }

    @ReactMethod
    public void getServerCertificate(String host, Promise promise) {
      // Network I/O runs on a new thread because Android forbids it on the main thread; the
      // promise is settled from that thread.
      new Thread(() -> {
        HttpsURLConnection connection = null;
        try {
          X509TrustManager systemTrustManager = getSystemTrustManager();
          // One-element arrays let the trust manager and hostname verifier callbacks write results
          // back to this thread, since captured locals must be effectively final.
          X509Certificate[][] presentedCertificateChain = new X509Certificate[1][];
          String[] presentedAuthType = new String[1];
          boolean[] systemTrustSucceeded = new boolean[] {false};
          Boolean[] presentedHostnameTrusted = new Boolean[] {null};

          // Records the presented chain and whether the system trusts it, without rejecting the connection
          X509TrustManager probingTrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
              // The chain and auth type are recorded before the system check, so they survive even
              // when the system rejects the chain.
              presentedCertificateChain[0] = chain;
              presentedAuthType[0] = authType;
              try {
                systemTrustManager.checkServerTrusted(chain, authType);
                systemTrustSucceeded[0] = true;
              } catch (Exception ignored) {
              }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
              return new X509Certificate[0];
            }
          };

          SSLContext sslContext = SSLContext.getInstance("TLS");
          // The probing trust manager is the only one installed, so handshakes with untrusted
          // servers complete and their chains can be reported.
          sslContext.init(null, new TrustManager[] {probingTrustManager}, null);

          URL url = new URL(host);
          connection = (HttpsURLConnection) url.openConnection();
          connection.setSSLSocketFactory(sslContext.getSocketFactory());
          // The default verifier's verdict is recorded while true is always returned, so a
          // hostname mismatch doesn't abort the connection.
          connection.setHostnameVerifier((hostname, session) -> {
            presentedHostnameTrusted[0] = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            return true;
          });
          connection.setConnectTimeout(SERVER_CERT_TIMEOUT);
          connection.setReadTimeout(SERVER_CERT_TIMEOUT);
          // HEAD asks for headers only, keeping the transfer small since only the handshake
          // matters.
          connection.setRequestMethod("HEAD");
          try {
            connection.connect();
            if (presentedCertificateChain[0] == null) {
              // If the trust manager callback did not record a chain, the certificates from the
              // established session are used instead.
              presentedCertificateChain[0] = toX509Chain(connection.getServerCertificates());
            }
          } catch (Exception connectionError) {
            // A failure after the handshake captured a chain, such as an HTTP-level error, is
            // tolerated; only a failure before any chain was seen is rethrown.
            if (presentedCertificateChain[0] == null) {
              throw connectionError;
            }
          }

          X509Certificate[] certificates = presentedCertificateChain[0];
          if (certificates == null || certificates.length == 0) {
            promise.reject("SERVER_CERT_ERROR", "Server certificate is unavailable");
            return;
          }

          Boolean hostnameTrusted = presentedHostnameTrusted[0];
          // Trusted requires both the system chain check and a hostname match; when the verifier
          // never ran, the leaf's subject alternative names are checked instead.
          boolean trusted = systemTrustSucceeded[0]
              && (hostnameTrusted != null ? hostnameTrusted : matchesHostname(certificates[0], url.getHost()));
          WritableArray base64Certs = Arguments.createArray();
          // The reported list is the system-completed chain when one can be built, otherwise the
          // chain as the server presented it, encoded without line wraps.
          for (X509Certificate certificate : completeChain(certificates, presentedAuthType[0], url.getHost())) {
            base64Certs.pushString(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
          }

          WritableMap result = Arguments.createMap();
          result.putArray("certificates", base64Certs);
          result.putBoolean("trusted", trusted);
          promise.resolve(result);
        } catch (Exception e) {
          promise.reject("SERVER_CERT_ERROR", e.toString(), e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }).start();
    }

    private static boolean isInsideDir(String baseDir, String path) throws IOException {
      // Canonical paths resolve ".." and symlinks; for base "/data/req", target "/data/req/../x"
      // becomes "/data/x", which fails the "/data/req/" prefix test.
      String base = new File(baseDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      // The trailing separator stops a sibling such as "/data/req2" from passing as inside
      // "/data/req".
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    }

    /**
     * Keeps only X.509 entries; a null input, or one with no X.509 certificates, gives null so
     * callers treat it as no chain.
     */
    private static X509Certificate[] toX509Chain(Certificate[] certificates) {
      if (certificates == null) {
        return null;
      }
      List<X509Certificate> result = new ArrayList<>();
      for (Certificate certificate : certificates) {
        if (certificate instanceof X509Certificate) {
          result.add((X509Certificate) certificate);
        }
      }
      return result.isEmpty() ? null : result.toArray(new X509Certificate[0]);
    }

    private static X509Certificate[] completeChain(X509Certificate[] chain, String authType, String host) {
      try {
        // X509TrustManagerExtensions returns the verified chain up to a system trust anchor, which
        // may include certificates the server did not send; a null auth type is given as RSA.
        List<X509Certificate> completedChain = new X509TrustManagerExtensions(getSystemTrustManager())
            .checkServerTrusted(chain, authType == null ? "RSA" : authType, host);
        return completedChain.isEmpty() ? chain : completedChain.toArray(new X509Certificate[0]);
      } catch (Exception ignored) {
        // When the system cannot validate the chain, the presented chain is returned unchanged.
        return chain;
      }
    }

    private static boolean matchesHostname(X509Certificate certificate, String host) {
      if (host == null || host.isEmpty()) {
        return false;
      }
      // Hostnames are compared in lower case with Locale.ROOT, so locale-specific case rules don't
      // alter the result.
      String normalizedHost = host.toLowerCase(Locale.ROOT);
      try {
        // Only subject alternative names are examined; a certificate without them, or whose
        // extension can't be read, never matches.
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names == null) {
          return false;
        }
        for (List<?> name : names) {
          // 2 is the dNSName type of a subject alternative name
          if (name.size() < 2 || !Integer.valueOf(2).equals(name.get(0))) {
            continue;
          }
          Object value = name.get(1);
          if (value instanceof String && matchesDnsName(normalizedHost, ((String) value).toLowerCase(Locale.ROOT))) {
            return true;
          }
        }
      } catch (Exception ignored) {
        return false;
      }
      return false;
    }

    /**
     * Exact match, or a single-label wildcard: host "api.example.com" against "*.example.com"
     * compares ".example.com" with ".example.com" and matches, while "example.com" compares ".com"
     * and does not.
     */
    private static boolean matchesDnsName(String host, String dnsName) {
      if (dnsName.equals(host)) {
        return true;
      }
      if (!dnsName.startsWith("*.")) {
        return false;
      }
      int hostDot = host.indexOf('.');
      // hostDot > 0 makes a host starting with a dot or lacking one never match a wildcard.
      return hostDot > 0 && host.substring(hostDot).equals(dnsName.substring(1));
    }

    private static X509TrustManager getSystemTrustManager() throws Exception {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Initializing with a null KeyStore loads the platform's default trusted CA set.
      factory.init((KeyStore) null);
      // The first X509TrustManager the factory offers is returned; an exception is thrown if there
      // is none.
      for (TrustManager trustManager : factory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          return (X509TrustManager) trustManager;
        }
      }
      throw new IllegalStateException("System trust manager is unavailable");
    }
}
