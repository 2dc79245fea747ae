/*
 * Wraps Retrofit's RxJava2 call adapter: the constructor builds an inner RxJava2CallAdapter from
 * the same arguments, responseType and adapt delegate to it, and adapt then moves Observable
 * results onto the IO scheduler for subscription and the Android main thread for delivery.
 */
package retrofit2.adapter.rxjava2;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;

public class RxJava2CallAdapterEx<R> implements CallAdapter<R,Object> {
    private RxJava2CallAdapter adapter = null;

    public RxJava2CallAdapterEx(Type responseType, Scheduler scheduler,
                                boolean isAsync, boolean isResult, boolean isBody,
                                boolean isFlowable, boolean isSingle,
                                boolean isMaybe, boolean isCompletable) {
        adapter = new RxJava2CallAdapter(responseType,scheduler,isAsync,isResult,isBody,isFlowable,
                isSingle,isMaybe,isCompletable);
    }

    @Override
    public Type responseType() {
        return adapter.responseType();
    }

    @Override
    public Object adapt(Call<R> call) {
        // The inner adapter picks the reactive type from the constructor flags.
        Object o=adapter.adapt(call);

        // Observables subscribe on the IO scheduler and deliver on the main thread
        if (o instanceof Observable){
            // Flowable, Single, Maybe and Completable results are returned without scheduler
            // changes.
            o=((Observable)o).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        return o;
    }

}
