package com.d.a.a.e.a;

import com.d.a.a.c.a.e;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Stand-in for RoboSpice's RequestListener under the obfuscated name the app uses: the real
 * com.octo.android.robospice.request.listener.RequestListener (robospice 1.4.11) whose failure
 * reaches a(e) and whose success reaches a(T).
 */
public interface c<T> extends RequestListener<T> {

    /** onRequestFailure(SpiceException) */
    void a(e spiceException);

    /** onRequestSuccess(T) */
    void a(T result);

    @Override
    default void onRequestFailure(SpiceException spiceException) {
        a(spiceException instanceof e ? (e) spiceException : new e(spiceException.getMessage(), spiceException));
    }

    @Override
    default void onRequestSuccess(T result) {
        a(result);
    }
}
