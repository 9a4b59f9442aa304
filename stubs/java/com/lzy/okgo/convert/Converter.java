// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: turns a successful OkHttp
// answer into the request's body type.
package com.lzy.okgo.convert;

public interface Converter<T> {

    T convertResponse(okhttp3.Response response) throws Throwable;
}
