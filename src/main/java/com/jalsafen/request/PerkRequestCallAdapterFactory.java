/*
 * Adapts Retrofit service methods whose return type is PerkRequest<X> into PerkRequestCall
 * instances. The get method validates the declared type, tells Retrofit to parse bodies as
 * PerkResponse<X>, and returns an adapter whose adapt wraps each Call together with Retrofit's
 * callback executor and the raw class of X.
 */
package com.jalsafen.request;

import com.jalsafen.request.model.Data;
import com.jalsafen.util.PerkLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * This Retrofit2 call adapter factory returns a {@link PerkRequest} instance for each call.
 */
class PerkRequestCallAdapterFactory extends CallAdapter.Factory {
    private static final String TAG = PerkRequestCallAdapterFactory.class.getSimpleName();

    @Override
    public CallAdapter<PerkRequest<?>> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != PerkRequest.class) {
            // Returning null lets Retrofit try its other registered factories for methods that do
            // not return PerkRequest.
            return null; // Ignore others.
        }
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("PerkRequest must have generic type (e.g., PerkRequest<PerkResponse<AuthorisedSession>>)");
        }
        final Class<List> listClass = List.class;
        // For PerkRequest<List<Item>>, upperBound is List<Item> and rawUpperBound is List, which
        // passes the check below.
        final Type upperBound = getParameterUpperBound(0, (ParameterizedType) returnType);
        final Class rawUpperBound = getRawType(upperBound);
        if (!(listClass.isAssignableFrom(rawUpperBound) || Data.class.isAssignableFrom(rawUpperBound))) {
            throw new IllegalStateException("Perk Request generic type should be an instance of " + listClass.getCanonicalName() + " or " + Data.class.getCanonicalName());
        }

        // PerkResponse<upperBound>
        final ParameterizedType perkResponseType = new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{upperBound};
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public Type getRawType() {
                return PerkResponse.class;
            }
        };

        // This may be null, in which case PerkRequestCall posts listener callbacks to the main
        // thread.
        final Executor executor = retrofit.callbackExecutor();

        return new CallAdapter<PerkRequest<?>>() {
            @Override
            public Type responseType() {
                return perkResponseType;
            }

            @Override
            public <R> PerkRequest<R> adapt(Call<R> call) {
                if (call == null) {
                    PerkLogger.logErrorOrThrow(TAG, "Call returned in the call ada");
                    return null;
                } else {
                    // rawUpperBound becomes responseClass, which PerkRequestCall checks for
                    // NullableData before accepting a response whose data is null.
                    return new PerkRequestCall<R>(call, executor, rawUpperBound);
                }
            }
        };
    }
}
