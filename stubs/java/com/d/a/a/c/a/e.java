package com.d.a.a.c.a;

import com.octo.android.robospice.persistence.exception.SpiceException;

/**
 * Stand-in for RoboSpice's SpiceException under the obfuscated name the app uses; it is a real
 * com.octo.android.robospice.persistence.exception.SpiceException (robospice 1.4.11).
 */
public class e extends SpiceException {

    public e(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
