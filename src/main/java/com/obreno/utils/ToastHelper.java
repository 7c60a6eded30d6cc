/*
 * Keeps a short toast visible for about duration seconds by showing it again every second.
 */
package com.obreno.utils;

import android.os.CountDownTimer;
import android.widget.Toast;

public class ToastHelper {
    public static void showRepeatingToast(String text, long duration) {

        final Toast toast = Toast.makeText(App.getContext(), text, Toast.LENGTH_SHORT);
        toast.show();

        // duration is in seconds: 5 gives a 5000 ms timer ticking every 1000 ms.
        CountDownTimer countDownTimer = new CountDownTimer(1000*duration, 1000) {

            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            public void onFinish() {
                toast.show();
            }
        };
        countDownTimer.start();
    }

}
