package com.d.a.a.f;

import com.d.a.a.c.a.e;

public class DefaultRetryPolicy implements RetryPolicy {

    private int retryCount = 3;
    private long backOffMs = 2500L;
    private float backOffMultiplier = 1f;

    public DefaultRetryPolicy() {
        this(3, 2500L, 1f);
    }

    public DefaultRetryPolicy(int retryCount, long backOffMs, float backOffMultiplier) {
        this.retryCount = retryCount;
        this.backOffMs = backOffMs;
        this.backOffMultiplier = backOffMultiplier;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Each retry spends one attempt and scales the delay. With multiplier 2, 2500 ms grows to 5000
     * and then 10000; the cast drops any fractional milliseconds.
     */
    @Override
    public void onRetry(e spiceException) {
        retryCount--;
        backOffMs = (long) (backOffMs * backOffMultiplier);
    }

    @Override
    public long getBackOffMs() {
        return backOffMs;
    }
}
