/*
 * Exposes mtlsRequest to JavaScript as the MtlsService module. It switches to the CSP manager
 * factory, builds an Mtls client for the URL's host and port with the given PIN, and sends a GET
 * or POST. The retrofit callback then settles the promise with the status code and body.
 */
package com.allevia;

import com.allevia.retrofit2API.mtls.Mtls;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.net.URL;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MtlsService extends ReactContextBaseJavaModule {
    private final Utils utils = new Utils();

    public MtlsService(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "MtlsService";
    }

    /**
     * `method` is matched case-insensitively against GET and POST. Every path, whether response,
     * failure, unsupported method or exception, ends with initDefaultManagerFactory.
     */
    @ReactMethod
    public void mtlsRequest(String url, String method, String pin, Promise promise) {
        try {
            utils.initCSPManagerFactory();
            URL requestUrl = new URL(url);
            // An explicit port is kept, so host h on port 8443 gives "h:8443". With no port in the
            // URL, getPort returns -1 and only the host is used.
            String hostAndPort = requestUrl.getHost() + (requestUrl.getPort() == -1 ? "" : ":" + requestUrl.getPort());
            Mtls mtlsClient = new Mtls(hostAndPort, pin);
            Callback<ResponseBody> callback = new Callback<>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        String responseBody = "";
                        // The promise resolves for any HTTP status, including error codes, with
                        // the success body or else the error body; when neither exists the body is
                        // an empty string. A failure while reading the body rejects instead.
                        if (response.isSuccessful() && response.body() != null) {
                            responseBody = response.body().string();
                        } else if (response.errorBody() != null) {
                            responseBody = response.errorBody().string();
                        }
                        WritableMap result = Arguments.createMap();
                        result.putInt("statusCode", response.code());
                        result.putString("body", responseBody);
                        promise.resolve(result);
                    } catch (Exception e) {
                        promise.reject("MTLS_REQUEST_ERROR", e.getMessage(), e);
                    }
                    utils.initDefaultManagerFactory();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Unlike the other rejections, this one passes only the message and attaches
                    // no throwable.
                    promise.reject("MTLS_REQUEST_ERROR",t.getMessage());
                    utils.initDefaultManagerFactory();
                }
            };

            if (method.equalsIgnoreCase("GET")) {
                mtlsClient.get(url, callback);
            } else if (method.equalsIgnoreCase("POST")) {
                // POST always sends an empty string as its body, since mtlsRequest takes no body
                // argument.
                String jsonBody = "";
                mtlsClient.post(url, jsonBody, callback);
            }else {
                promise.reject("MTLS_REQUEST_ERROR", "Unsupported HTTP method: " + method);
                utils.initDefaultManagerFactory();
            }

        } catch (Exception e) {
            promise.reject("MTLS_REQUEST_ERROR", e.getMessage(), e);
            utils.initDefaultManagerFactory();
        }
    }
}
