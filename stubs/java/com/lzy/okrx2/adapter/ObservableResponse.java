// Replaces the OkRx2 library (com.lzy.okrx2) for this project: an OkGo request as an RxJava 2
// Observable that performs the call, in the subscriber's thread, when subscribed.
package com.lzy.okrx2.adapter;

import com.lzy.okgo.adapter.Call;
import com.lzy.okgo.adapter.CallAdapter;
import com.lzy.okgo.model.Response;

import io.reactivex.Observable;

public class ObservableResponse<T> implements CallAdapter<T, Observable<Response<T>>> {

    /** Emits the one response then completes, or fails with the I/O or HTTP error. */
    @Override
    public Observable<Response<T>> adapt(Call<T> call) {
        // Disposing does not cancel a call that is already running here, unlike OkRx2's
        // observables, which cancel it.
        return Observable.create(emitter -> {
            Response<T> response;
            try {
                response = call.execute();
            } catch (Throwable e) {
                // Not delivered once the subscriber has gone.
                emitter.tryOnError(e);
                return;
            }
            emitter.onNext(response);
            emitter.onComplete();
        });
    }
}
