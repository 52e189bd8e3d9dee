/*
 * Exposes a React Native module that envelope-encrypts a file for a set of recipient certificates
 * and decrypts such envelopes with a stored private key. Each bridge method starts a new thread,
 * runs the matching thread_ method, and reports to the callback as (error string, null) or (null,
 * result). Encryption reads the input as DER, adds each Base64 certificate as a key transport
 * recipient, streams the bytes through EnvelopedSignature and writes the output in the requested
 * format. Decryption first requires License.validateAppLicense, then matches the envelope's
 * recipients against key descriptors loaded through Utils.
 */
package com.allevia;

import android.util.Base64;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.solnero.asn1j.runtime.Asn1BerDecodeBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.ZalteVio.CAdES.EncryptionKeyAlgorithm;
import ru.ZalteVio.CAdES.EnvelopedSignature;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.ContentInfo;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.EnvelopedData;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.IssuerAndSerialNumber;
import ru.ZalteVio.JCP.ASN.CryptographicMessageSyntax.KeyTransRecipientInfo;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.RDNSequence;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88.RelativeDistinguishedName;
import ru.ZalteVio.JCP.ASN.PKIX1Explicit88._commonName_Type;

public class Encryption extends ReactContextBaseJavaModule {
  /**
   * Shared helper for reading input files, writing output and loading key descriptors.
   */
  private Utils utils = new Utils();

  public Encryption(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "Encryption";
  }

  /**
   * Runs thread_Encrypt off the bridge thread; success reports (null, true) and any exception
   * reports its toString as the first argument. Each call starts its own Thread, so calls are not
   * serialized against each other.
   */
  @ReactMethod
  public void encrypt(final ReadableArray paths,
                      final String filePath,
                      final String fileOutputPath,
                      final String algorithm,
                      final String format,
                      final Boolean isObschperemen,
                      final Callback cb) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          thread_Encrypt(paths, filePath, fileOutputPath, algorithm, format, isObschperemen);
          cb.invoke(null, true);
        } catch (Exception e) {
          cb.invoke(e.toString(), null);
        }
      }
    };
    new Thread(r).start();
  }

  public boolean thread_Encrypt(final ReadableArray paths,
                                final String filePath,
                                final String fileOutputPath,
                                final String algorithm,
                                final String format,
                                final Boolean isObschperemen
  ) throws Exception{
    try{
      // The input is always read as DER whatever format says; format only controls how the output
      // is written.
      byte[] sign = utils.reading_signedFile(filePath, "DER");

      EncryptionKeyAlgorithm encAlgorytm = getEncAlgorytm(algorithm);

      ByteArrayOutputStream encrMsg = new ByteArrayOutputStream();

      EnvelopedSignature envSign = new EnvelopedSignature(encAlgorytm);
      // Each entry must pass the key-usage check or the whole call fails before anything is
      // written; an empty paths array adds no recipients and still goes on to open.
      for (int i = 0; i < paths.size(); i++) {
        // Each entry is a Base64-encoded certificate body, not a file path.
        byte[] certContent = Base64.decode(paths.getString(i), Base64.DEFAULT);
        ByteArrayInputStream in = new ByteArrayInputStream(certContent);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
        // getKeyUsage returns null when the certificate has no KeyUsage extension, and both
        // branches below treat that as unusable.
        boolean keyUsage[] = certificate.getKeyUsage();
        boolean isNotExpired = System.currentTimeMillis() <= certificate.getNotAfter().getTime();
        // recipient must allow key agreement (index 4) or, otherwise, key encipherment (index 2) and be valid
        if(isObschperemen) {
          // With isObschperemen set, only bit 4 is tested and isNotExpired is not consulted; a
          // null isObschperemen throws on unboxing.
          if (keyUsage != null && keyUsage[4]) {
            envSign.addKeyTransRecipient(certificate);
          } else {
            throw new Exception("An error occurred during encryption. This certificate cannot be used as a key transport.");
          }
        } else if(keyUsage != null && keyUsage[2] && isNotExpired) {
          envSign.addKeyTransRecipient(certificate);
        } else {
          throw new Exception("An error occurred during encryption. This certificate cannot be used as a key transport.");
        }
      }
      // All recipients are added before open, and encrMsg is read only after close has finished
      // the stream.
      envSign.open(encrMsg);
      envSign.update(sign, 0, sign.length);
      envSign.close();

      utils.writingInFileSignData(encrMsg.toByteArray(), fileOutputPath, format);
      return true;
    } catch(Exception e){
      // Rewraps any failure so the message carries the original exception's class and text; the
      // cause and its stack trace are not attached.
      throw new Exception(e.toString());
    }
  }

 /**
  * Maps the display name by exact string match: the first literal selects ekaDefault, the second
  * ekaMagma, and any other value, including an unknown name, selects ekaKuznechik. A null
  * algorithm throws NullPointerException.
  */
 private  EncryptionKeyAlgorithm getEncAlgorytm(final String algorithm) {
    EncryptionKeyAlgorithm encAlgorytm;

    if (algorithm.equals("\u0413\u041e\u0421\u0422 28147-89")) {
      encAlgorytm = EncryptionKeyAlgorithm.ekaDefault;
    } else if(algorithm.equals("\u0413\u041e\u0421\u0422 \u0420 34.12-2015 \u041c\u0430\u0433.")) {
      encAlgorytm = EncryptionKeyAlgorithm.ekaMagma;
    } else {
      encAlgorytm = EncryptionKeyAlgorithm.ekaKuznechik;
    }
    return encAlgorytm;
  }

  /**
   * The callback receives true when the data was decrypted and written locally, or the JSON string
   * from thread_decrypt when the matching key belongs to a services descriptor and no file was
   * written.
   */
  @ReactMethod
  public void decrypt(final String filePath,
                      final String format,
                      final String fileOutputPath,
                      final Callback cb
  ) {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        try {
          String msg = thread_decrypt(filePath, format, fileOutputPath);
          cb.invoke(null, msg.equals("") ? true: msg);
        } catch (Exception e) {
          cb.invoke(e.toString(), null);
        }
      }
    };
    new Thread(r).start();
  }

  public String thread_decrypt(final String filePath,
                               final String format,
                               final String fileOutputPath
  ) throws  Exception {
    try{
      // The license gate runs before any file is read, so an invalid license fails without
      // touching the input.
      if(!License.validateAppLicense()){
        throw new Exception("A license error has occurred. Please check if the license is installed.");
      }

      ArrayList<KeyCertificateHandlerDescriptor> listDesc = utils.readJsonFileKeyCertHandlerDesriptor();
      ArrayList<KeyCertificateHandlerDescriptor> listDescServices = new ArrayList<>();
      ArrayList<KeyCertificateHandlerDescriptor> listDescLocal = new ArrayList<>();
      // Descriptors whose store is exactly "services" go to the service list; every other store,
      // including HDIMAGE, goes to the local list.
      for (KeyCertificateHandlerDescriptor manifest : listDesc) {
        if(manifest.store.equals("services")) {
          listDescServices.add(manifest);
        } else{
          listDescLocal.add(manifest);
        }
      }

      byte[] signBytes = utils.reading_signedFile(filePath, format);
      KeyTransRecipientInfo recipient;
      Asn1BerDecodeBuffer asnBuf = new Asn1BerDecodeBuffer(signBytes);
      ContentInfo contentInfo = new ContentInfo();
      contentInfo.decode(asnBuf);
      // The ContentInfo is decoded only to enumerate recipients; EnvelopedSignature decodes
      // signBytes again when a key matches. Content that is not EnvelopedData fails on the cast
      // below.
      asnBuf.reset();
      EnvelopedData ed = (EnvelopedData) contentInfo.content;
      int recipientCount = ed.recipientInfos.elements.length;
      // Key transport recipients are tried in message order, others are skipped, and the first
      // match returns. For each recipient, local key stores are tried before "services"
      // descriptors.
      for (int recipNo = 0; recipNo < recipientCount; recipNo++) {
        int i = ed.recipientInfos.elements[recipNo].getChoiceID();
        // Choice ID 1 is treated as key transport; any other recipient kind is skipped.
        if(i == 1){
          recipient = (KeyTransRecipientInfo)ed.recipientInfos.elements[recipNo].getElement();
        } else {
          continue;
        }
        IssuerAndSerialNumber recip = (IssuerAndSerialNumber)recipient.rid.getElement();
        // The serial is compared as uppercase hex without leading zeros, e.g. 0x0a1b becomes
        // "A1B", so descriptor serials must use the same form.
        String serial = recip.serialNumber.value.toString(16).toUpperCase();

        RDNSequence certRDN = (RDNSequence)recip.issuer.getElement();
        RelativeDistinguishedName rdn[] = certRDN.elements;
        String cn = "";
        for (RelativeDistinguishedName relativeDistinguishedName : rdn) {
          if (relativeDistinguishedName.elements[0].type.toString().equals("{ 2 5 4 3 }")) {
            cn = ((_commonName_Type) relativeDistinguishedName.elements[0].value).getElement().toString();
          }
        }
        for (KeyCertificateHandlerDescriptor desc : listDescLocal) {
          String descSerial = desc.serial.toUpperCase();
          // Backslashes are stripped from the descriptor subject so escaped characters compare
          // like the plain issuer CN; the test is a substring match, so CN=ABC also matches a
          // subject containing CN=ABCD.
          String descSN = desc.SN.toUpperCase().replace("\\", "");
            if (serial.equals(descSerial) && descSN.contains("CN=" + cn.toUpperCase())) {
              KeyStore keyStore;
              // HDIMAGE maps to KeyStoreImpl.MY; any other store name is passed to
              // KeyStore.getInstance and loaded with no stream and no password.
              if("HDIMAGE".equals(desc.store)){
                keyStore = KeyStoreImpl.MY.getKeyStore();
              }else {
               keyStore = KeyStore.getInstance(desc.store);
               keyStore.load(null, null);
              }
              // The container name is used as the alias for both key and certificate, with an
              // empty password.
              PrivateKey privateKey = (PrivateKey) keyStore.getKey(desc.container, "".toCharArray());
              Certificate certificate = keyStore.getCertificate(desc.container);

              EnvelopedSignature decryptedData = new EnvelopedSignature(new ByteArrayInputStream(signBytes));
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              decryptedData.decrypt((X509Certificate)certificate, privateKey, baos);
              baos.close();
              utils.writingInFileSignData(baos.toByteArray(), fileOutputPath,"DER");
              // An empty string tells decrypt's callback to report true.
              return "";
            }
        }
        for (int j = 0; j < listDescServices.size(); j++) {
          String descSerial = listDescServices.get(j).serial.toUpperCase();
          String descSN = listDescServices.get(j).SN.toUpperCase().replace("\\", "");
          if(serial.equals(descSerial) && descSN.contains("CN=" + cn.toUpperCase())) {
            // Returns the recipient identity and input location as JSON without decrypting or
            // writing output.
            JSONObject msg = new JSONObject();
            msg.put("cn", cn);
            msg.put("serial", serial);
            msg.put("path", filePath);
            msg.put("format", format);
            return msg.toString();
          }
        }
      }
      // Reached when no key transport recipient matches any descriptor, including when the
      // envelope has no key transport recipients.
      throw new Exception("not Private Key");
    }catch (Exception e){
      throw new Exception(e.toString());
    }
  }
}
