/*
 * Sends a status code for a dictionary as a ConfirmCodeRequest on a new background thread, tagged
 * with the saved login, device id and current time.
 */
package com.obreno.utils;

import android.util.Log;

import com.obreno.database.DictionaryStore;
import com.obreno.web.action.MetricsRequestSender;
import com.obreno.web.model.ConfirmCodeRequest;

import java.util.Date;

/**
 * A helper class to facilitate sending metrics.
 */

public class MetricsSender {

    public static void send(final int status, final String dictionaryId) {
        // Read on the calling thread before the thread starts; empty when no credentials are
        // saved.
        final String userName = AppSettings.getCredentials().getLogin();
        final String codeText = String.valueOf(status);

        new Thread(new Runnable() {
            public void run() {
                try {
                    ConfirmCodeRequest request = new ConfirmCodeRequest();

                    request.setCode(codeText);
                    request.setUserName(userName);
                    String deviceId = DictionaryStore.getInstance().getDeviceId();
                    //add device ID
                    request.setDeviceId(deviceId);

                    //add dictionary ID
                    request.setDictionaryId(dictionaryId);

                    //add time
                    request.setRequestTime(new Date().toString());

                    // Any exception while building or sending is logged and dropped, so it does
                    // not reach the caller.
                    new MetricsRequestSender(request).execute();
                } catch (Exception e) {
                    Log.e("MetricsHelper","Ошибка при отправке метрики", e);
                }

            }
        }).start();
    }
}
