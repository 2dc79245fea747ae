/*
 * Runs a callable as an RxJava Single on the io scheduler and hands its value or error to optional
 * callbacks on the Android main thread. The subscribe lambdas read the callback fields only when a
 * result arrives. Cancel disposes the stored subscription so no later callback fires.
 */
package com.dalvedor.base.async

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Single-based background task with main-thread callbacks.
 *
 * ```kotlin
 * XAsyncTask.create { heavyWork() }
 *     .onSuccess { result -> ... }
 *     .onFailed { error -> ... }
 *     .start()
 * ```
 */
class XAsyncTask<T> private constructor(private val single: Single<T>) {

    fun interface OnSuccess<T> { fun onResult(result: T) }
    fun interface OnFailed { fun onError(error: Throwable) }

    private var onSuccess: OnSuccess<T>? = null
    private var onFailed: OnFailed? = null
    private var disposable: Disposable? = null

    fun onSuccess(callback: OnSuccess<T>): XAsyncTask<T> = apply { onSuccess = callback }
    fun onFailed(callback: OnFailed): XAsyncTask<T> = apply { onFailed = callback }

    fun start(): XAsyncTask<T> {
        // Each call subscribes again, which re-runs the task and overwrites the stored Disposable,
        // so cancel stops only the latest run.
        disposable = single
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess?.onResult(it) }, { onFailed?.onError(it) })
        return this
    }

    fun cancel() {
        disposable?.dispose()
        // Clearing the field makes a repeated cancel a no-op.
        disposable = null
    }

    companion object {
        @JvmStatic
        fun <T> create(task: () -> T): XAsyncTask<T> = XAsyncTask(Single.fromCallable(task))
    }
}
