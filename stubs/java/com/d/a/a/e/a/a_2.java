package com.d.a.a.e.a;

import com.octo.android.robospice.request.listener.PendingRequestListener;

/**
 * Stand-in for RoboSpice's PendingRequestListener under the obfuscated name the app uses: the real
 * com.octo.android.robospice.request.listener.PendingRequestListener (robospice 1.4.11), with
 * a() = onRequestNotFound() on top of the listener c.
 */
public interface a_2<T> extends c<T>, PendingRequestListener<T> {

    /** onRequestNotFound() */
    void a();

    @Override
    default void onRequestNotFound() {
        a();
    }
}
