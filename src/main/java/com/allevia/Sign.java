/*
 * Exposes digital-signature operations to the JavaScript side of a React Native app: creating a
 * CAdES signature over a file, adding a co-signer to an existing signature, verifying it,
 * extracting the signed content, reading signer info, detecting detached signatures and setting a
 * proxy. Each bridge method reports through its callback as (error, result), with null as the
 * error on success and the exception text otherwise. sign and coSign follow the same pipeline:
 * license check, certificate-category check, proxy setup from the options, key and certificate
 * lookup, chain and attribute building, then a CAdESConfig passed to SignManager. Verification and
 * inspection calls go straight to VerifyManager.
 */
package com.allevia;

import com.auth0.android.jwt.JWT;
import com.allevia.Crls.CrlUtils;
import com.allevia.IKeyStore.KeyStoreImpl;
import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.allevia.sign.CAdESConfig;
import com.allevia.sign.SignAttributeHelper;
import com.allevia.sign.SignHelper;
import com.allevia.sign.SignManager;
import com.allevia.sign.TimeStampService;
import com.allevia.verify.VerifyManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

import ru.ZalteVio.JCP.KeyStore.JCPPrivateKeyEntry;

/**
 * Registered with the React bridge under the name returned by getName, so JavaScript reaches these
 * methods through that module name.
 */
public class Sign extends ReactContextBaseJavaModule {

    /**
     * Kept so that certificate-chain building and VerifyManager calls that need an Android context
     * can be given one.
     */
    private final ReactContext mReactContext;
    private final Utils utils = new Utils();
    /**
     * Helpers are created once per module instance and reused by every call, so any state they
     * hold is shared across calls.
     */
    private final SignHelper signHelper = new SignHelper();
    private final SignManager signManager = new SignManager();
    private final VerifyManager verifyManager = new VerifyManager();
    private final SignAttributeHelper signAttributeHelper = new SignAttributeHelper();

    public Sign(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Sign";
    }

    /**
     * Accepts the token only if its expiry is after now, its issue time is before now, and its
     * subject and issuer equal the two fixed strings. A missing exp or iat claim makes
     * requireNonNull throw, and every exception, including a malformed token, is rethrown as a
     * plain Exception carrying only the original's text.
     */
    private boolean checkJWTLicense(String jwtToken) throws Exception {
        boolean result;
        try {
            // "".equals(null) is false, so a null token still reaches the null test and returns
            // false instead of failing.
            if ("".equals(jwtToken) || jwtToken == null) {
                return false;
            }
            Date currDate = Calendar.getInstance().getTime();
            JWT jwt = new JWT(jwtToken);
            result =
                    Objects.requireNonNull(jwt.getExpiresAt()).compareTo(currDate) > 0
                            && Objects.requireNonNull(jwt.getIssuedAt()).compareTo(currDate) < 0
                            && "AlleVia GOST".equals(jwt.getSubject())
                            && "Example Vendor LLC".equals(jwt.getIssuer());
        } catch (Exception e) {
            throw new Exception(e.toString());
        }
        return result;
    }

    /**
     * Any error from the token check counts as invalid, and an invalid token falls back to the
     * application license check, so either source is enough to pass.
     */
    private boolean checkLicenses(String jwtToken) {
        boolean isValidJSToken = false;
        try {
            isValidJSToken = this.checkJWTLicense(jwtToken);
        } catch (Exception e) {
            // ignore
        }
        if (!isValidJSToken) {
            isValidJSToken = License.validateAppLicense();
        }
        return isValidJSToken;
    }

    /**
     * Reads every option before the try block, so a missing signCert map or password string fails
     * outside it and the callback is never invoked for that case.
     */
    @ReactMethod
    public void sign(String jwtLicense, String inputPath, String outputPath, ReadableMap signOptions, Callback callback) {
        AppLogManager.getInstance().write(LogLevel.INFO, "Start signature", "");
        ReadableMap signCert = signOptions.getMap("signCert");
        String alias = signCert.getString("alias");
        String category = signCert.getString("category");
        String storeType = signCert.getString("store");
        String dataFormat = signOptions.getString("signEncoding");
        String signStandart = signOptions.getString("signStandart");
        String tspUrl = signOptions.getString("addressOfTsp");
        boolean isDetached = signOptions.getBoolean("isDetached");
        boolean signTimestamp = signOptions.getBoolean("signTimestamp");
        boolean signTimestampData = signOptions.getBoolean("signTimestampData");
        // An empty password selects the plain getKey lookup; any other value goes through a
        // password-protected entry lookup.
        char[] keyPassword = signOptions.getString("password").toCharArray();

        try {
            // The license is checked before the proxy or key store is touched, so an unlicensed
            // call does no network or key work.
            boolean isValid = this.checkLicenses(jwtLicense);
            if (!isValid) {
                String message = "A license error has occurred. Please check if the license is installed.";
                AppLogManager.getInstance().write(LogLevel.ERROR, message, "");
                throw new Exception(message);
            }
            // Only certificates from the personal category "MY" may sign; null or any other
            // category is rejected.
            if (category == null || !category.equals("MY")) {
                String message = "The certificate is not in the store 'MY'.";
                AppLogManager.getInstance().write(LogLevel.ERROR, message, "");
                throw new Exception(message);
            }
            this.enableProxy(signOptions);

            KeyStore store;
            // "HDIMAGE" uses the application's preloaded personal store; any other value is
            // treated as a KeyStore type name.
            if ("HDIMAGE".equals(storeType)) {
                store = KeyStoreImpl.MY.getKeyStore();
            } else {
                store = KeyStore.getInstance(storeType);
                // A KeyStore from getInstance must be loaded before use, and loading with null
                // input and password initialises it from the provider itself.
                store.load(null, null);
            }
            Key privateKey;
            if (keyPassword.length == 0) {
                privateKey = store.getKey(alias, keyPassword);
            } else {
                // The cast expects the provider's private key entry type; an entry of another type
                // throws ClassCastException, which the outer catch reports through the callback.
                JCPPrivateKeyEntry entry = (JCPPrivateKeyEntry) store.getEntry(alias,
                        new KeyStore.PasswordProtection(keyPassword));
                privateKey = entry != null ? entry.getPrivateKey() : null;
            }

            AppLogManager.getInstance().write(LogLevel.INFO, "Key found", "");
            Certificate certificate = store.getCertificate(alias);
            // Stops with a message naming the alias and store before a null key or certificate
            // reaches the key-pair and algorithm helpers.
            requireKeyAndCertificate(privateKey, certificate, alias, storeType);
            KeyPair keyPair = signHelper.getKeyPair(certificate, privateKey);
            AppLogManager.getInstance().write(LogLevel.INFO, "KeyPair create", "");
            // The digest OID comes from the certificate so the timestamp request hashes with the
            // algorithm that matches the signing key.
            String digestOID = signHelper.getDigestOID(certificate);
            File inputFile = new File(inputPath);

            List<Certificate> certificateChain = utils.buildChainCerts(certificate, mReactContext);
            AppLogManager.getInstance().write(LogLevel.INFO, "CertificateChain create", "");

            CollectionStore<X509CertificateHolder> certStore = signHelper.getCollectionStore(certificateChain);
            // The signing-time attribute is always mandatory; a CAdES type OID is added only when
            // the helper returns one for this standard and timestamp combination.
            List<ASN1ObjectIdentifier> mandatorySignedAttributes = new ArrayList<>();
            mandatorySignedAttributes.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
            ASN1ObjectIdentifier esTypeAttribute = signAttributeHelper.getCAdESTypeOid(signStandart, signTimestamp, signTimestampData);
            if (esTypeAttribute != null) {
                mandatorySignedAttributes.add(esTypeAttribute);
            }
            TimeStampService timeStampService = new TimeStampService(tspUrl, digestOID, true);
            // Builds the signed attribute table from the required OIDs, the timestamp service and
            // the input file.
            AttributeTable signedAttributeTable = signAttributeHelper.addSigningTimeAttributeCades(mandatorySignedAttributes, timeStampService, inputFile);

            // All CRLs saved in the user CRL directory are embedded in the signature, collected as
            // a set of the map's values.
            ConcurrentHashMap crlStore = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
            HashSet crls = new HashSet<>(crlStore.values());

            String digestAlgorithm = signHelper.getDigestAlgorithm(certificate);
            String encryptionAlgorithm = signHelper.getEncryptionAlgorithm(certificate);
            // The same standard and two timestamp flags that chose the type OID also pick the
            // numeric CAdES type, so both stay consistent.
            int cadesType = signAttributeHelper.getCAdESType(signStandart, signTimestamp, signTimestampData);

            CAdESConfig config = new CAdESConfig.Builder()
                    .sourceFile(inputFile)
                    .type(cadesType)
                    .collectionStore(certStore).chain(certificateChain)
                    .keyPair(keyPair).tspAddress(tspUrl)
                    .detach(isDetached)
                    .signedAttributes(signedAttributeTable)
                    .unsignedAttributes(null)
                    .digestAlgorithm(digestAlgorithm)
                    .encryptionAlgorithm(encryptionAlgorithm)
                    .crls(crls)
                    .build();

            // The encoding option is handed to the manager, which decides how the output file is
            // written in that format.
            signManager.createCadESSignedFile(config, outputPath, dataFormat);

            AppLogManager.getInstance().write(LogLevel.INFO, "Signature file created", "");
            AppLogManager.getInstance().write(LogLevel.INFO, "End signature", "");
            callback.invoke(null, true);
        } catch (Exception e) {
            String stackTrace = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR, e.getMessage(), stackTrace);
            // Errors reach JavaScript as the exception's toString, so the text includes the
            // exception class name as well as its message.
            callback.invoke(e.toString(), null);
        } finally {
            // Runs on success and failure alike, including when the license check failed before
            // the proxy was enabled.
            ProxySettings.disableProxy();
        }
    }

    /**
     * Unlike sign, this does not log through AppLogManager before finishing, so failures are
     * reported only through the callback.
     */
    @ReactMethod
    public void coSign(String jwtLicense, String inputPath, String signaturePath, String dataFormat, boolean isDetached,
                       ReadableMap signOptions, Callback callback) {
        ReadableMap signCert = signOptions.getMap("signCert");
        String alias = signCert.getString("alias");
        String category = signCert.getString("category");
        String storeType = signCert.getString("store");
        String signStandart = signOptions.getString("signStandart");
        String tspUrl = signOptions.getString("addressOfTsp");
        boolean useTimeStamp = signOptions.getBoolean("signTimestamp");
        boolean useTimeStampMsgImprint = signOptions.getBoolean("signTimestampData");
        char[] keyPassword = signOptions.getString("password").toCharArray();

        try {
            boolean isValid = this.checkLicenses(jwtLicense);
            if (!isValid) {
                throw new Exception("A license error has occurred. Please check if the license is installed.");
            }
            // Writing the constant first makes a null category a plain rejection instead of a
            // NullPointerException.
            if (!"MY".equals(category)) {
                throw new Exception("The certificate is not in the store 'MY'.");
            }
            // The isDetached argument is used only for this source-file check; the detach flag in
            // the config comes from the existing signature file.
            if (isDetached && !utils.isExistFile(inputPath)) {
                throw new Exception("Source file not found");
            }
            this.enableProxy(signOptions);

            KeyStore store;
            if ("HDIMAGE".equals(storeType)) {
                store = KeyStoreImpl.MY.getKeyStore();
            } else {
                store = KeyStore.getInstance(storeType);
                store.load(null, null);
            }
            // Reading the signature's detached status from the file keeps the new signer in the
            // same form as the signers already present.
            boolean isDetachedSignature = verifyManager.isDetachedMessage(signaturePath, dataFormat);
            Key privateKey;
            if (keyPassword.length == 0) {
                privateKey = store.getKey(alias, keyPassword);
            } else {
                JCPPrivateKeyEntry entry = (JCPPrivateKeyEntry) store.getEntry(alias,
                        new KeyStore.PasswordProtection(keyPassword));
                privateKey = entry != null ? entry.getPrivateKey() : null;
            }
            Certificate certificate = store.getCertificate(alias);

            requireKeyAndCertificate(privateKey, certificate, alias, storeType);
            KeyPair keyPair = signHelper.getKeyPair(certificate, privateKey);
            String digestOID = signHelper.getDigestOID(certificate);

            List<Certificate> certificateChain = utils.buildChainCerts(certificate, mReactContext);
            CollectionStore<X509CertificateHolder> certStore = signHelper.getCollectionStore(certificateChain);
            File inputFile = new File(inputPath);
            File signatureFile = new File(signaturePath);

            List<ASN1ObjectIdentifier> mandatorySignedAttributes = new ArrayList<>();
            mandatorySignedAttributes.add(PKCSObjectIdentifiers.pkcs_9_at_signingTime);
            ASN1ObjectIdentifier esTypeAttribute = signAttributeHelper.getCAdESTypeOid(signStandart, useTimeStamp, useTimeStampMsgImprint);
            if (esTypeAttribute != null) {
                mandatorySignedAttributes.add(esTypeAttribute);
            }
            TimeStampService timeStampService = new TimeStampService(tspUrl, digestOID, true);
            // Here the signing-time attribute is built from the existing signature file, not from
            // the source file as sign does.
            AttributeTable signedAttributeTable = signAttributeHelper
                    .addSigningTimeAttributeCades(mandatorySignedAttributes, timeStampService, signatureFile);

            ConcurrentHashMap crlStore = CrlUtils.loadCrlStore(Constants.USER_CRLS_DIR);
            HashSet crls = new HashSet<>(crlStore.values());
            String digestAlgorithm = signHelper.getDigestAlgorithm(certificate);
            String encryptionAlgorithm = signHelper.getEncryptionAlgorithm(certificate);
            int cadesType = signAttributeHelper.getCAdESType(signStandart, useTimeStamp, useTimeStampMsgImprint);
            // Besides the source file, the config carries the existing signature so the manager
            // can add the new signer to it.
            CAdESConfig config = new CAdESConfig.Builder()
                    .sourceFile(inputFile).signedFile(signatureFile)
                    .type(cadesType)
                    .collectionStore(certStore).chain(certificateChain)
                    .keyPair(keyPair).tspAddress(tspUrl)
                    .detach(isDetachedSignature)
                    .signedAttributes(signedAttributeTable)
                    .unsignedAttributes(null)
                    .digestAlgorithm(digestAlgorithm)
                    .encryptionAlgorithm(encryptionAlgorithm)
                    .crls(crls)
                    .build();

            // The result is written back to signaturePath, so the existing signature file is
            // replaced by the co-signed one.
            signManager.createCadESCosignedFile(config, signaturePath, dataFormat);
            AppLogManager.getInstance().write(LogLevel.INFO, "add signer successfully", "");
            AppLogManager.getInstance().write(LogLevel.INFO, "End signature", "");
            callback.invoke(null, true);
        } catch (Exception e) {
            callback.invoke(e.toString(), null);
        } finally {
            ProxySettings.disableProxy();
        }
    }

    /**
     * Passes the verification result straight to the callback; what it contains is decided by
     * VerifyManager.
     */
    @ReactMethod
    public void verify(String signaturePath, String sourcePdfPath, String dataFormat, Callback cb) {
        try {
            cb.invoke(null, verifyManager.verify(signaturePath, sourcePdfPath, dataFormat, mReactContext));
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
        }
    }

    /**
     * Writes the content extracted from the signed file to outputPath and reports true once that
     * call returns without error.
     */
    @ReactMethod
    public void unSign(String signedPath, String dataFormat, String outputPath, Callback cb) {
        try {
            verifyManager.unSign(signedPath, outputPath, dataFormat);
            cb.invoke(null, true);
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
        }
    }

    /**
     * The signer information is converted with toString before crossing the bridge, so JavaScript
     * receives text.
     */
    @ReactMethod
    public void getSignInfo(String signedPath, String sourcePath, String dataFormat, Callback cb) {
        try {
            cb.invoke(null, verifyManager.getSignInfo(signedPath, sourcePath, dataFormat, mReactContext).toString());
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
        }
    }

    /**
     * Lets JavaScript learn whether a signature is detached, and thus whether the original file is
     * needed for coSign or verify.
     */
    @ReactMethod
    public void isDetachedSignMessage(String signedPath, String dataFormat, Callback cb) {
        try {
            boolean result = verifyManager.isDetachedMessage(signedPath, dataFormat);
            cb.invoke(null, result);
        } catch (Exception e) {
            cb.invoke(e.toString(), null);
        }
    }

    /**
     * Unlike the other bridge methods, errors here report the exception message with false as the
     * result, not null.
     */
    @ReactMethod
    public void setProxy(String proxyServerUrl, String login, String password, Callback cb) {
        try {
            URL url = new URL(proxyServerUrl);
            String serverUrl = url.getHost();
            // URL.getPort returns -1 when the address has no explicit port, so "-1" is passed on
            // in that case; String.valueOf never returns null.
            String port = String.valueOf(url.getPort());
            // The error branch is taken only when host or port is missing and both login and
            // password are null; every other combination is stored.
            if ((serverUrl == null || port == null) && login == null && password == null) {
                cb.invoke("Error", false);
            } else {
                ProxySettings.setProxySettings(url.getProtocol(), serverUrl, port, login, password);
                cb.invoke(null, true);
            }
        } catch (Exception e) {
            cb.invoke(e.getMessage(), false);
        }
    }

    /**
     * Logs which of the two values was found, for example "key: true, certificate: false", while
     * the thrown message names the alias and store.
     */
    private void requireKeyAndCertificate(Key key, Certificate certificate, String alias, String storeType) throws Exception {
        if (key == null || certificate == null) {
            String message = "The private key or certificate '" + alias
                    + "' was not found in the store '" + storeType + "'. Make sure the token is connected.";
            AppLogManager.getInstance()
                    .write(LogLevel.ERROR, message, "key: " + (key != null) + ", certificate: " + (certificate != null));
            throw new Exception(message);
        }
    }

    /**
     * An empty proxyServerUrl leaves the proxy settings untouched, so signing then goes without
     * the options' proxy.
     */
    private void enableProxy(ReadableMap signOptions) throws MalformedURLException {
        String proxyServerUrl = signOptions.getString("proxyServerUrl");
        // getString returns null when the key is absent, so the options must always carry
        // proxyServerUrl, even as an empty string.
        if(proxyServerUrl.isEmpty()) {
            return;
        }
        URL url = new URL(proxyServerUrl);
        String schema = url.getProtocol();
        String serverUrl = url.getHost();
        // Holds "-1" when the URL gives no port, as in setProxy.
        String port = String.valueOf(url.getPort());
        String login = signOptions.getString("login");
        // "password" is the key's; the proxy's, if any, comes as "proxyPassword".
        String password = signOptions.hasKey("proxyPassword") ? signOptions.getString("proxyPassword") : null;
        // Host or port that is an empty string skips configuration without failing the signing
        // call.
        if (serverUrl.equals("") || port.equals("")) {
            return;
        }
        ProxySettings.setProxySettings(schema, serverUrl, port, login, password);
    }
}
