/*
 * HTTPS client for one host with mutual TLS. The constructor builds the key managers from MY with
 * the pin and the trust manager from ROOT, CA and the platform, sets both on an OkHttp client and
 * binds the Retrofit interface to it; get and post send asynchronously to paths under that host.
 */
package com.allevia.retrofit2API.mtls;

import com.allevia.Utils;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** Requests to one HTTPS host that present the MY store's key (opened with pin) and trust ROOT, CA and the platform's roots. */
public class Mtls {
    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    private final Api api;

    public Mtls(String hostAndPort, String pin) throws Exception {
        // The same trust manager goes to the SSL context and to OkHttp, which takes it alongside
        // the socket factory.
        X509TrustManager trustManager = Utils.cspTrustManager();
        SSLContext context = SSLContext.getInstance("TLS");
        // MY keys the pin cannot open are left out of what the client can present.
        context.init(Utils.cspKeyManagers(pin), new TrustManager[] {trustManager}, null);
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(context.getSocketFactory(), trustManager)
                .build();
        // Retrofit requires the base URL to end in "/"; relative urls passed to get and post
        // resolve against it.
        api = new Retrofit.Builder()
                .baseUrl("https://" + hostAndPort + "/")
                .client(client)
                .build()
                .create(Api.class);
    }

    public void get(String url, Callback<ResponseBody> callback) {
        api.get(url).enqueue(callback);
    }

    public void post(String url, String body, Callback<ResponseBody> callback) {
        // The string body is sent as text/plain in UTF-8.
        api.post(url, RequestBody.create(TEXT, body)).enqueue(callback);
    }

    interface Api {
        @GET
        Call<ResponseBody> get(@Url String url);

        @POST
        Call<ResponseBody> post(@Url String url, @Body RequestBody body);
    }
}
