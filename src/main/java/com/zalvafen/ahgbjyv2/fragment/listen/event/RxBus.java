/*
 * One bus for the whole process. post pushes any object to every current subscriber, and
 * toObservable narrows the stream to one class.
 */
package com.zalvafen.ahgbjyv2.fragment.listen.event;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

//事件总线
public class RxBus {

    private static final RxBus instance = new RxBus();

    /**
     * The serialized wrapper lets post be called from several threads. PublishSubject keeps no
     * history, so a subscriber only receives events posted after it subscribes.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        // ofType also lets subclasses of eventType through, cast to that type.
        return bus.ofType(eventType);
    }
}
