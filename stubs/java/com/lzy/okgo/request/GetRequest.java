// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: a GET request, its
// parameters sent as the query string.
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpMethod;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class GetRequest<T> extends Request<T, GetRequest<T>> {

    public GetRequest(String url) {
        super(url, HttpMethod.GET);
    }

    @Override
    RequestBody createBody(Map<String, String> params, HttpUrl.Builder url) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        return null;
    }
}
