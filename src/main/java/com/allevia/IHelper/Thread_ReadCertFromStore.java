/*
 * Turns one X509 certificate, with its alias and store identifiers, into a JSONObject on whatever
 * thread runs this Runnable. run keeps either the result or the exception it caught, and getValue,
 * called after run has finished, rethrows that failure wrapped in a new Exception or returns the
 * result.
 */
package com.allevia.IHelper;

import com.allevia.Utils;
import com.facebook.react.bridge.ReactContext;

import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class Thread_ReadCertFromStore implements Runnable {

    public Thread_ReadCertFromStore(X509Certificate x509Cert,
                                    String alias,
                                    String storeId,
                                    String storeName,
                                    ReactContext context) {

        mCert = x509Cert;
        mAlias = alias;
        mStoreId = storeId;
        mStoreName = storeName;
        mContext = context;

        // Clearing the failure here means getValue reports success unless run records an
        // exception.
        ex = null;
    }

    @Override
    public void run() {
        try {
            value = utils.convertX509CertificateToJSONObject(mCert, mAlias, mStoreId, mStoreName, mContext);

        } catch (Exception e) {
            ex = e;
        }
    }

    public JSONObject getValue() throws Exception {
        if (ex != null) {
            throw new Exception(ex);
        }
        return value;
    }

    private volatile X509Certificate mCert;
    private volatile String mAlias;
    private volatile String mStoreId;
    private volatile String mStoreName;
    private volatile ReactContext mContext;

    private Utils utils = new Utils();

    /**
     * Stays null until run succeeds, so getValue returns null if it is called before run has
     * finished.
     */
    private volatile JSONObject value;
    private volatile Exception ex;
}
