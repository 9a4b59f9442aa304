// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: a POST request, its body the
// JSON given to upJson, else its parameters as form fields.
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpMethod;

import org.json.JSONObject;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {

    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private String json;

    public PostRequest(String url) {
        super(url, HttpMethod.POST);
    }

    public PostRequest<T> upJson(JSONObject json) {
        this.json = json.toString();
        return this;
    }

    /** With a JSON body the parameters go into the query string. */
    @Override
    RequestBody createBody(Map<String, String> params, HttpUrl.Builder url) {
        if (json != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
            return RequestBody.create(JSON, json);
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        return form.build();
    }
}
