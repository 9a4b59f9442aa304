// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: the request builder shared by
// GET and POST, doing the call on OkHttp with OkGo's client, common headers and common parameters.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.db.CacheManager;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.HttpMethod;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public abstract class Request<T, R extends Request<T, R>> {

    private final String url;
    private final HttpMethod method;
    private final HttpHeaders headers = new HttpHeaders();
    private final HttpParams params = new HttpParams();
    private Object tag;
    private String cacheKey;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    /** Milliseconds a stored answer stays usable; negative: no limit. */
    private long cacheTime = -1;
    private Converter<T> converter;

    Request(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R params(HttpParams params) {
        this.params.urlParamsMap.putAll(params.urlParamsMap);
        return self();
    }

    public R headers(HttpHeaders headers) {
        this.headers.headersMap.putAll(headers.headersMap);
        return self();
    }

    public R headers(String name, String value) {
        headers.put(name, value);
        return self();
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R cacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
        return self();
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return self();
    }

    public R cacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
        return self();
    }

    public R converter(Converter<T> converter) {
        this.converter = converter;
        return self();
    }

    /** Hands the adapter a call that, when executed, follows the cache mode (see CacheMode). */
    public <E> E adapt(CallAdapter<T, E> adapter) {
        return adapter.adapt(this::call);
    }

    /**
     * Downloads on a background thread through the callback (it writes the file and reports
     * progress), then calls onSuccess or onError on the main thread.
     */
    public void execute(FileCallback callback) {
        // Only onSuccess or onError is called here, whereas OkGo's callbacks also get onStart
        // before the request and onFinish after it.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Response<File> response;
            try {
                response = Response.success(false, network(callback));
            } catch (Throwable e) {
                response = Response.error(e);
            }
            Response<File> result = response;
            main.post(() -> {
                if (result.getException() == null) callback.onSuccess(result);
                else callback.onError(result);
            });
        }, "OkGo download").start();
    }

    /** Adds the parameters to the URL or turns them into the body; null for no body. */
    abstract RequestBody createBody(Map<String, String> params, HttpUrl.Builder url);

    @SuppressWarnings("unchecked")
    private Response<T> call() throws Throwable {
        // The default key here is the bare URL, whereas OkGo builds it from the URL with the
        // request's parameters appended.
        String key = cacheKey != null ? cacheKey : url;
        CacheManager cache = CacheManager.getInstance();
        if (cacheMode == CacheMode.IF_NONE_CACHE_REQUEST) {
            Object cached = cache.get(key, cacheTime);
            if (cached != null) return Response.success(true, (T) cached);
        }
        T body;
        try {
            body = network(converter);
        } catch (Throwable e) {
            Object cached = cacheMode == CacheMode.REQUEST_FAILED_READ_CACHE ? cache.get(key, cacheTime) : null;
            if (cached == null) throw e;
            return Response.success(true, (T) cached);
        }
        if (cacheMode != CacheMode.NO_CACHE) cache.put(key, body);
        return Response.success(false, body);
    }

    /** One call in this thread; fails on an I/O error or a status outside 2xx. */
    private <X> X network(Converter<X> converter) throws Throwable {
        OkGo okGo = OkGo.getInstance();
        Map<String, String> allParams = new LinkedHashMap<>(okGo.getCommonParams().urlParamsMap);
        allParams.putAll(params.urlParamsMap);
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        RequestBody body = createBody(allParams, httpUrl);
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .url(httpUrl.build())
                .method(method.name(), body)
                .tag(tag);
        Map<String, String> allHeaders = new LinkedHashMap<>(okGo.getCommonHeaders().headersMap);
        allHeaders.putAll(headers.headersMap);
        for (Map.Entry<String, String> header : allHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        try (okhttp3.Response response = okGo.getOkHttpClient().newCall(builder.build()).execute()) {
            // Any status outside 2xx fails here, whereas OkGo treats only 404 and 5xx as errors
            // and hands other statuses to the converter.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message() + " for " + response.request().url());
            }
            return converter.convertResponse(response);
        }
    }
}
