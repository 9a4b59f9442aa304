// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: the outcome of a request,
// either a body (from the network or the cache) or the exception that ended it.
package com.lzy.okgo.model;

public final class Response<T> {

    private final T body;
    private final boolean fromCache;
    private final Throwable exception;

    private Response(T body, boolean fromCache, Throwable exception) {
        this.body = body;
        this.fromCache = fromCache;
        this.exception = exception;
    }

    public static <T> Response<T> success(boolean fromCache, T body) {
        return new Response<>(body, fromCache, null);
    }

    public static <T> Response<T> error(Throwable exception) {
        return new Response<>(null, false, exception);
    }

    public T body() {
        return body;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public Throwable getException() {
        return exception;
    }
}
