package com.d.a.a.e;

import com.octo.android.robospice.request.SpiceRequest;

/**
 * Stand-in for RoboSpice's SpiceRequest under the obfuscated name the app uses; it hands on to the
 * real com.octo.android.robospice.request.SpiceRequest (robospice 1.4.11). a() is the network load,
 * d() the result type, f() the cancel.
 */
public abstract class f<T> extends SpiceRequest<T> {

    public f(Class<T> clazz) {
        super(clazz);
    }

    /** loadDataFromNetwork() */
    public abstract Object a() throws Exception;

    @SuppressWarnings("unchecked")
    @Override
    public T loadDataFromNetwork() throws Exception {
        return (T) a();
    }

    /** getResultType() */
    public Class<T> d() {
        return getResultType();
    }

    /** cancel() */
    public void f() {
        super.cancel();
    }

    @Override
    public void cancel() {
        f();
    }
}
