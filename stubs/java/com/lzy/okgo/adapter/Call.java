// Replaces the OkGo 3 HTTP library (com.lzy.okgo) for this project: one prepared request that an
// adapter runs when it likes.
package com.lzy.okgo.adapter;

import com.lzy.okgo.model.Response;

/**
 * Only execute is kept; the library's Call also has an asynchronous execute, cancel and
 * isExecuted.
 */
public interface Call<T> {

    /** Performs the request in the calling thread; throws on an I/O or HTTP failure. */
    Response<T> execute() throws Throwable;
}
