/*
 * Bridges token operations to React Native JavaScript as callback-style methods: login with
 * certificate reading, certificate lookup by alias, token removal, signing, co-signing, decryption
 * and certificate re-reading. Each method looks the token up by id through the TokenManager
 * singleton and catches exceptions, reporting through the callback with an error first and a
 * result second. Signing gets a signature from the token. When the requested CAdES type is not
 * BES, buildSignerChain turns the signer certificate into an X.509 chain and SignManager enhances
 * the signature with it. Co-signing hands SignManager a lambda that calls back into the token for
 * each signature it needs.
 */
package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allevia.log.AppLogManager;
import com.allevia.log.Common;
import com.allevia.log.LogLevel;
import com.allevia.sign.SignAttributeHelper;
import com.allevia.sign.SignManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import ru.ZalteVio.CAdES.CAdESParameters;

public class Pkcs11Manager extends ReactContextBaseJavaModule {


    public Pkcs11Manager(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @Override
    @NonNull
    public String getName() {
        // React Native exposes the module to JavaScript under this name.
        return "Pkcs11Manager";
    }

    /**
     * Static, so one helper is shared by every module instance, and used for file reading, writing
     * and chain building.
     */
    private static com.allevia.Utils utils = new com.allevia.Utils();

    /**
     * @param idPathToken_input token id
     * @param info_token_input  pin
     */
    @ReactMethod
    public void loginInToken(String idPathToken_input,
                             String info_token_input,
                             Callback responseCallback){
        try {
            AppLogManager.getInstance().write(LogLevel.INFO,"Start to login from token","");
            // Any exception from lookup, login or certificate reading lands in the catch below and
            // is reported as false.
            Token token = TokenManager.getInstance().getTokenById(idPathToken_input);
            token.login(info_token_input);
            // Certificates are read in the same call as login.
            token.readCerts();

            AppLogManager.getInstance().write(LogLevel.INFO,"End to login from token","");
            // First argument is the error (null on success), second the result.
            responseCallback.invoke(null, true);
        }
        catch (final Exception e){
            String msgError = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR,e.getMessage(),msgError);
            // JavaScript receives only the class name and message, while the full stack trace goes
            // to the log.
            responseCallback.invoke(e.toString(), false);
        }
    }

    /**
     * @param idPathToken_input token id
     * @param alias_input  certificate alias
     */
    @ReactMethod
    public void findCertInToken(String idPathToken_input,
                             String alias_input,
                             Callback responseCallback){
        try {

            Token token = TokenManager.getInstance().getTokenById(idPathToken_input);
            Certificate certificate = token.getCertificate(alias_input);


            // An alias that is absent yields a successful call with false, whereas a thrown
            // exception yields an error message.
            if(certificate!=null){
                responseCallback.invoke(null, true);
            }
            else{
                responseCallback.invoke(null, false);
            }
        }
        catch (final Exception e){
            // The exception detail is dropped; JavaScript gets a fixed message.
            responseCallback.invoke("No find cert in token", false);
        }

    }



    @ReactMethod
    public void removeTokenByID(
            String idPathToken_input,
            Callback responseCallback){
        try {
            TokenManager.getInstance().removeToken(idPathToken_input);
            responseCallback.invoke(null, true);
        }
        catch (final Exception e) {

            responseCallback.invoke("removeToken error", false);
        }
    }

    @ReactMethod
    public void sign(final String idPathToken_input,
                     final String alias_input,
                     final String pathDataFile_input,
                     final String pathWritingFile_format_input,
                     @Nullable final String signatureType_input,
                     @Nullable final Boolean detached,
                     @Nullable final String comfirmationType,
                     @Nullable final Boolean signTimestamp,
                     @Nullable final Boolean signTimestampDouble,
                     @Nullable final String postbackURL,
                     final Callback responseCallback) throws IOException {
        try {

            Token token = TokenManager.getInstance().getTokenById(idPathToken_input);

            // detached may be null and is passed on as is.
            byte[] signedData = token.sign(alias_input, pathDataFile_input, detached);
            SignAttributeHelper signAttributeHelper = new SignAttributeHelper();
            // Boolean.TRUE.equals makes a null timestamp flag count as false.
            int sigType = signAttributeHelper.getCAdESType(comfirmationType, Boolean.TRUE.equals(signTimestamp), Boolean.TRUE.equals(signTimestampDouble));

            // For plain BES the token's output is written unchanged, with no chain built.
            if(sigType != CAdESParameters.CAdES_BES.intValue()) {
                List<X509Certificate> x509CertList = buildSignerChain(token, alias_input);
                AppLogManager.getInstance().write(LogLevel.INFO,"PKCS11 sign: enhancing BES -> type " + sigType,"");
                // Replaces signedData, so the file written below holds the enhanced signature.
                signedData = new SignManager().enhanceSignedData(
                        signedData,
                        new File(pathDataFile_input),
                        detached,
                        sigType,
                        postbackURL,
                        x509CertList
                );
            }

            // The output encoding is chosen by signatureType_input.
            utils.writingInFileSignData(signedData, pathWritingFile_format_input, signatureType_input);
            responseCallback.invoke(null, true);
        }
        catch (final Exception e){
            String msgError = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR,e.getMessage(),msgError);
            responseCallback.invoke(e.toString(), false);
        }
    }

    @ReactMethod
    public void coSign(final String idPathToken_input,
                       final String alias_input,
                       final String pathDataFile_input,
                       final String pathFileSignCoSign_input,
                       final String pathWritingFile_format_input,
                       @Nullable final String signatureType_input,
                       @Nullable final String comfirmationType,
                       @Nullable final Boolean signTimestamp,
                       @Nullable final Boolean signTimestampDouble,
                       @Nullable final String postbackURL,
                       final Callback responseCallback) {
        try {
            // Stays null for BES, so SignManager gets no chain in that case.
            List<X509Certificate> x509CertList = null;
            Token token = TokenManager.getInstance().getTokenById(idPathToken_input);
            SignAttributeHelper signAttributeHelper = new SignAttributeHelper();
            int sigType = signAttributeHelper.getCAdESType(comfirmationType, Boolean.TRUE.equals(signTimestamp), Boolean.TRUE.equals(signTimestampDouble));

            if (sigType != CAdESParameters.CAdES_BES.intValue()) {
                x509CertList = buildSignerChain(token, alias_input);
            }

            // An empty path is treated like null, so SignManager receives either a file or null.
            File pathFileSignCoSign = ((pathFileSignCoSign_input != null) && !pathFileSignCoSign_input.isEmpty())
                    ? new File(pathFileSignCoSign_input) : null;
            // Likewise an empty signature type becomes null.
            String signType = ((signatureType_input != null) && !signatureType_input.isEmpty())
                    ? signatureType_input : null;

            AppLogManager.getInstance().write(LogLevel.INFO,"PKCS11 co-sign: type " + sigType,"");
            // SignManager drives the co-signing and calls the lambda whenever it needs a token
            // signature, supplying the file to sign and the detached flag.
            new SignManager().coSignPkcs11(new File(pathDataFile_input),
                    pathFileSignCoSign,
                    pathWritingFile_format_input,
                    signType,
                    sigType,
                    postbackURL,
                    x509CertList,
                    (file, detached) -> token.sign(alias_input, file.getAbsolutePath(), detached));

            responseCallback.invoke(null, true);
        } catch (final Exception e) {
            String msgError = Common.convertStackTraceToString(e);
            AppLogManager.getInstance().write(LogLevel.ERROR,e.getMessage(),msgError);
            responseCallback.invoke(e.toString(), false);
        }
    }

    @ReactMethod
    public void decrypt(final String idPathToken_input,
                        final String pathDataFile_input,
                        final String informat_signedData_input,
                        final String pathWritingFile_format_input,
                        final Callback responseCallback) throws Exception {
        try {

            Token token = TokenManager.getInstance().getTokenById(idPathToken_input);

            // Reads the encrypted structure in the format named by informat_signedData_input.
            byte[] structData = utils.reading_signedFile(pathDataFile_input, informat_signedData_input);
            byte[] rawData = token.decrypt(structData);
            // An empty result is reported as an error instead of being written as an empty file.
            if(rawData.length!=0) {
                // Decrypted bytes are written with the "DER" format regardless of the input
                // format.
                utils.writingInFileSignData(rawData, pathWritingFile_format_input, "DER");
                responseCallback.invoke(null, true);
            }
            else{
                responseCallback.invoke("not decrypt file", false);
            }
        }
        catch (final Exception e){
            // Unlike the other methods, the failure result here is null, not false.
            responseCallback.invoke(e.toString(), null);
        }
    }


    @ReactMethod
    public void readCertsFromToken(
            String pathToToken_input,
            Callback responseCallback){
        try {
            Token token = TokenManager.getInstance().getTokenById(pathToToken_input);
            token.readCerts();
            responseCallback.invoke(null, true);
        }
        catch (final Exception e){

            // The exception detail is dropped; JavaScript gets a fixed message.
            responseCallback.invoke("Read certs from token error", false);
        }
    }


    /**
     * Re-parses the Bouncy Castle holder's encoding into a JCA X509Certificate, asks utils to
     * build the chain with the app context, and casts each element to X509Certificate, so a
     * non-X.509 element throws ClassCastException.
     */
    private List<X509Certificate> buildSignerChain(final Token token, final String alias) throws Exception{

        Certificate certObj = token.getCertificate(alias);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate signCertificate = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(certObj.getCertificateHolder().getEncoded()));

        List<java.security.cert.Certificate> completeChain = utils.buildChainCerts(signCertificate, getReactApplicationContext());
        List<X509Certificate> x509CertList = new ArrayList<>();

        for (java.security.cert.Certificate certificate : completeChain) {
            x509CertList.add((X509Certificate) certificate);
        }
        return x509CertList;
    }

}
