// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: the entry point, holding the
// OkHttp client and the common headers and parameters every request carries.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public final class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private OkHttpClient client;
    private final HttpHeaders commonHeaders = new HttpHeaders();
    private final HttpParams commonParams = new HttpParams();

    private OkGo() {
    }

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    /** Nothing here needs the application; the call ends the app's set-up chain. */
    public OkGo init(Application app) {
        // The application is ignored here; OkGo's init keeps it so that getContext can return it
        // later.
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        this.client = client;
        return this;
    }

    /** The client given to setOkHttpClient, or a plain one when none was given. */
    public synchronized OkHttpClient getOkHttpClient() {
        // The fallback is a bare OkHttpClient with OkHttp's own defaults, whereas OkGo builds its
        // default client with 60-second timeouts.
        if (client == null) client = new OkHttpClient();
        return client;
    }

    public OkGo addCommonHeaders(HttpHeaders headers) {
        commonHeaders.headersMap.putAll(headers.headersMap);
        return this;
    }

    public OkGo addCommonParams(HttpParams params) {
        commonParams.urlParamsMap.putAll(params.urlParamsMap);
        return this;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public HttpParams getCommonParams() {
        return commonParams;
    }
}
