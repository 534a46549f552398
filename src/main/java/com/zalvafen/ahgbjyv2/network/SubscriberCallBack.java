/*
 * Turns each ResultResponse from ApiService into a callback. When code is 0, onSuccess gets only
 * the unwrapped data. Any other code shows msg as a toast and passes the whole response to
 * onFailure.
 */
package com.zalvafen.ahgbjyv2.network;

import com.zalvafen.ahgbjyv2.model.ResultResponse;
import com.zalvafen.ahgbjyv2.utils.ToastUtils;

public abstract class SubscriberCallBack<T> extends BaseCallBack<ResultResponse<T>> {
    @Override
    public void onNext(ResultResponse tResultResponse) {
        ResultResponse<T> data = tResultResponse;

        boolean isSuccess = data.code == 0;

        if (isSuccess) {
            onSuccess(data.data);
        } else {
            ToastUtils.showToast(data.msg);
            onFailure(data);
        }
    }

    protected abstract void onSuccess(T data);


}
