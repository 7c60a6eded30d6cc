/*
 * Forwards every received broadcast to a single callback, ignoring the intent's action and extras;
 * with a null callback, receiving does nothing.
 */
package com.obreno.utils.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

    private final Callback listener;

    public ActionReceiver(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (listener != null) {
            listener.onReceived();
        }
    }

    public interface Callback {
        void onReceived();
    }
}
