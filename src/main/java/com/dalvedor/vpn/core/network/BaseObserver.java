/*
 * Routes each RxJava2 request result to one of two abstract callbacks: a response with statusCode
 * 200 goes to onSuccess, any other code goes to onFail with its message, and a stream error goes
 * to onFail.
 */
package com.dalvedor.vpn.core.network;

import com.dalvedor.vpn.core.bean.BaseRespBean;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * RxJava2针对http请求的Observer扩展类
 *
 * @param <R> 收到的请求响应类型
 */
public abstract class BaseObserver<R extends BaseRespBean> implements Observer<R> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(R t) {
        if (t.statusCode == 200) {
            onSuccess(t);
        } else {
            onFail(t.statusCode, t.message, null);
        }
    }

    @Override
    public void onError(Throwable e) {
        // An error carries no response, so the code is -1.
        onFail(-1, e.getMessage(), e);
    }

    @Override
    public void onComplete() {
    }

    /**
     * 业务层数据返回成功回调
     *
     * @param t 返回的数据
     */
    public abstract void onSuccess(R t);

    /**
     * 业务层数据返回异常回调
     */
    public abstract void onFail(int statusCode, String message, Throwable throwable);

}
