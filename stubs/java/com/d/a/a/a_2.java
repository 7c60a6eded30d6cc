package com.d.a.a;

import android.content.Context;

import com.d.a.a.e.a.c;
import com.d.a.a.e.f;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.request.listener.PendingRequestListener;

/**
 * Stand-in for RoboSpice's SpiceManager under the obfuscated name the app uses. Every member hands
 * on to the real com.octo.android.robospice.SpiceManager (robospice 1.4.11).
 */
public class a_2 extends SpiceManager {

    public a_2(Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }

    /** start(Context) */
    public void a(Context context) {
        start(context);
    }

    /** isStarted() */
    public boolean b() {
        return isStarted();
    }

    /** shouldStop() */
    public void c() {
        shouldStop();
    }

    /** execute(request, cacheKey, cacheExpiryDuration, listener) */
    public <T> void a(f<T> request, Object cacheKey, long cacheExpiryDuration, c<T> listener) {
        execute(request, cacheKey, cacheExpiryDuration, listener);
    }

    /** addListenerIfPending(resultClass, cacheKey, pendingListener) */
    public <T> void a(Class<T> resultClass, Object cacheKey, com.d.a.a.e.a.a_2<T> listener) {
        addListenerIfPending(resultClass, cacheKey, (PendingRequestListener<T>) listener);
    }

    /** getFromCache(resultClass, cacheKey, cacheExpiryDuration, listener) */
    public <T> void a(Class<T> resultClass, Object cacheKey, long cacheExpiryDuration, c<T> listener) {
        getFromCache(resultClass, cacheKey, cacheExpiryDuration, listener);
    }
}
