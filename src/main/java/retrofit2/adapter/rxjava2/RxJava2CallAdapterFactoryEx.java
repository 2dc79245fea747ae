package retrofit2.adapter.rxjava2;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Hands out {@link RxJava2CallAdapterEx} for RxJava return types, with the flags the stock
 * RxJava2CallAdapterFactory.create() would use: synchronous calls and no subscribe scheduler.
 * Any other return type gets null and stays with Retrofit's built-in adapters, so a
 * Call&lt;ResponseBody&gt; is returned as a plain Call.
 */
public class RxJava2CallAdapterFactoryEx extends CallAdapter.Factory {

    public static RxJava2CallAdapterFactoryEx create() {
        return new RxJava2CallAdapterFactoryEx();
    }

    private RxJava2CallAdapterFactoryEx() {
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        Class<?> rawType = getRawType(returnType);

        // A Completable has no value, so the body is read as Void and dropped.
        if (rawType == Completable.class) {
            return new RxJava2CallAdapterEx<>(Void.class, null, false, false, true,
                    false, false, false, true);
        }

        boolean isFlowable = rawType == Flowable.class;
        boolean isSingle = rawType == Single.class;
        boolean isMaybe = rawType == Maybe.class;
        if (rawType != Observable.class && !isFlowable && !isSingle && !isMaybe) {
            return null;
        }

        // The element type must be named, e.g. Observable<Foo>, to know what to convert.
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException(rawType.getSimpleName()
                    + " return type must be parameterized, e.g. " + rawType.getSimpleName() + "<Foo>");
        }
        Type observableType = getParameterUpperBound(0, (ParameterizedType) returnType);
        Class<?> rawObservableType = getRawType(observableType);

        // Response<Foo> and Result<Foo> wrap the body type Foo; any other type is the body itself.
        Type responseType;
        boolean isResult = false;
        boolean isBody = false;
        if (rawObservableType == Response.class || rawObservableType == Result.class) {
            if (!(observableType instanceof ParameterizedType)) {
                throw new IllegalStateException(rawObservableType.getSimpleName()
                        + " must be parameterized, e.g. " + rawObservableType.getSimpleName() + "<Foo>");
            }
            responseType = getParameterUpperBound(0, (ParameterizedType) observableType);
            isResult = rawObservableType == Result.class;
        } else {
            responseType = observableType;
            isBody = true;
        }

        return new RxJava2CallAdapterEx<>(responseType, null, false, isResult, isBody,
                isFlowable, isSingle, isMaybe, false);
    }
}
