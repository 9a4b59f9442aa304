// Replaces PictureSelector's RxBus (library not served) for this project: one app-wide event bus
// on RxJava 2. post(event) reaches every subscriber of toObservable(event's class) subscribed at
// that moment (no replay of earlier events). Thread safe: posts may come from any thread.
package com.luck.picture.lib.rxbus2;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {
    private static final RxBus DEFAULT = new RxBus();
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public static RxBus getDefault() {
        return DEFAULT;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }
}
