// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: turns a prepared request into
// what the caller wants back (see com.lzy.okrx2.adapter.ObservableResponse).
package com.lzy.okgo.adapter;

public interface CallAdapter<T, R> {

    /**
     * Takes no AdapterParam here, unlike OkGo's adapt(call, param).
     */
    R adapt(Call<T> call);
}
