package com.d.a.a.f;

import com.d.a.a.c.a.e;

/**
 * Tracks the remaining attempts and the delay before the next one; onRetry updates both.
 */
public interface RetryPolicy {
    public int getRetryCount();

    public void onRetry(e spiceException);

    public long getBackOffMs();
}
