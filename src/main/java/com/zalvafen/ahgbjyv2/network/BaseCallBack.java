/*
 * RxJava Subscriber base: completion is ignored, and any error is printed and then passed to the
 * no-argument onError hook; both hooks do nothing unless overridden.
 */
package com.zalvafen.ahgbjyv2.network;

import com.zalvafen.ahgbjyv2.model.ResultResponse;

import rx.Subscriber;

public abstract class BaseCallBack<T> extends Subscriber<T> {

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        onError();
    }

    protected void onError() {
    }

    protected void onFailure(ResultResponse response) {
    }
}
