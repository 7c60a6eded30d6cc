/*
 * ServerApi is one shared instance whose SpiceManager runs every request under a numbered cache
 * key. register stores the groups screen and starts two independent requests. The messages reply
 * fills a queue of unread messages, and showNextMessage shows them one dialog at a time. Each
 * dismissal triggers the next dialog, and closing a dialog sends its read mark. No message can
 * show before register, because the screen reference starts empty.
 */
package com.obreno.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.Message;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.widget.MessageDialog;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.PendingRequestStore;
import com.obreno.web.action.GetMessagesAction;
import com.obreno.web.action.LogStatAction;
import com.obreno.web.action.MessageReadAction;
import com.obreno.web.model.BaseResponse;
import com.obreno.web.model.CredentialsRequest;
import com.obreno.web.model.ErrorReport;
import com.obreno.web.model.LogStatRequest;
import com.obreno.web.model.MessageReadRequest;
import com.obreno.web.model.MessagesResponse;
import com.obreno.web.model.StatusResponse;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Server work that belongs to no screen: the device statistics and the server's messages when the
 * groups screen starts, and the sending of stored crash reports. Requests run through RoboSpice
 * with JsonSpiceService; listeners are called on the main thread.
 */
public class ServerApi {
    private static final String TAG = ServerApi.class.getSimpleName();

    /**
     * Created lazily by the synchronized getInstance and kept for the life of the process.
     */
    private static ServerApi instance;

    /**
     * A single manager serves every request of this class; it is started once, in the constructor.
     */
    private final SpiceManager spiceManager = new SpiceManager(JsonSpiceService.class);
    /**
     * A weak reference, so a closed groups screen can still be collected; it holds null until
     * register runs.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * Messages waiting for their dialog, shown in arrival order because showNextMessage takes from
     * the front.
     */
    private final LinkedList<Message> unreadMessages = new LinkedList<>();
    /**
     * Ids of every message ever queued; a message sent again by a later fetch is not queued a
     * second time, even after it was shown.
     */
    private final Set<String> knownMessageIds = new HashSet<>();
    /**
     * The dialog on screen, or null; showNextMessage opens nothing while it is showing.
     */
    private MessageDialog messageDialog;
    /**
     * Shared by all request kinds and only changed inside the synchronized executeRequest.
     */
    private int requestCount = 0;

    private ServerApi() {
        // Started with the application context rather than a screen, so the manager outlives any
        // one activity.
        spiceManager.start(App.getContext());
    }

    public static synchronized ServerApi getInstance() {
        if (instance == null)
            instance = new ServerApi();
        return instance;
    }

    /**
     * Cache keys get a running number, so two requests of one kind never merge into one.
     */
    private synchronized void executeRequest(SpringAndroidSpiceRequest request, String name, RequestListener listener) {
        // The number is global, not per kind: on a fresh instance register yields "logstat_1" and
        // "getmessages_2". ALWAYS_EXPIRED makes every call go to the network instead of answering
        // from the cache.
        spiceManager.execute(request, name + "_" + (++requestCount), DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    /**
     * Called when the groups screen starts: registers the device with the server and fetches the
     * server's unread messages, which are shown one after another over that screen.
     */
    public void register(GroupsActivity groupsActivity) {
        // Replaces any earlier screen; queued and later messages appear over this one.
        activity = new WeakReference<Activity>(groupsActivity);
        String deviceId = DictionaryStore.getInstance().getDeviceId();

        // LogListener only logs, so a failed statistics call does not stop the message fetch.
        executeRequest(new LogStatAction(new LogStatRequest(groupsActivity, deviceId)), "logstat", new LogListener("logstat"));

        AppSettings.Credentials credentials = AppSettings.getCredentials();
        CredentialsRequest request = new CredentialsRequest();
        request.setUserName(credentials.getLogin());
        request.setPassword(credentials.getPassword());
        request.setDeviceId(deviceId);
        // The credentials are read at call time; both requests run with no ordering between them.
        executeRequest(new GetMessagesAction(request), "getmessages", new MessagesListener());
    }

    /**
     * Sends a stored crash report; once the server has accepted it, the stored copy is removed
     * and the next stored report is sent.
     */
    public void sendErrorReport(ErrorReport report) {
        executeRequest(new ErrorReportAction(report), "errorreport", new RequestListener<StatusResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.w(TAG, "Error report not sent", spiceException);
            }

            @Override
            public void onRequestSuccess(StatusResponse response) {
                // A null reply or any State other than 200 keeps the stored report for a later
                // attempt.
                if (response != null && response.getState() == 200)
                    PendingRequestStore.clearPendingRequest();
            }
        });
    }

    private void showNextMessage() {
        Activity host = activity.get();
        // When any guard holds, the queue is left untouched, and a later fetch or dismissal
        // retries.
        if ((messageDialog != null && messageDialog.isShowing()) || unreadMessages.isEmpty()
                || host == null || host.isFinishing() || host.isDestroyed())
            return;

        // Removed before the dialog opens, so a message dismissed without MSG_CLOSED is neither
        // shown again nor marked read.
        final Message message = unreadMessages.removeFirst();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                // Only MSG_CLOSED sends the read mark; any other handler message is ignored.
                if (msg.what == MessageDialog.MSG_CLOSED)
                    markMessageRead(message);
            }
        };
        messageDialog = new MessageDialog(host, handler, message.getText());
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field first lets the following showNextMessage open the next queued
                // message, which chains the dialogs.
                messageDialog = null;
                showNextMessage();
            }
        });
        messageDialog.show();
    }

    private void markMessageRead(Message message) {
        AppSettings.Credentials credentials = AppSettings.getCredentials();
        MessageReadRequest request = new MessageReadRequest();
        request.setUserName(credentials.getLogin());
        request.setPassword(credentials.getPassword());
        request.setDeviceId(DictionaryStore.getInstance().getDeviceId());
        request.setMessageId(message.getId());
        // Local time with an RFC 822 zone offset such as +0300 appended.
        request.setMessageReadTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ").format(new Date()));
        executeRequest(new MessageReadAction(request), "messageread", new LogListener("messageread"));
    }

    private class MessagesListener implements RequestListener<MessagesResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.w(TAG, "Messages not fetched", spiceException);
        }

        /**
         * The server sends only the messages not yet marked read; each is queued once.
         */
        @Override
        public void onRequestSuccess(MessagesResponse response) {
            if (response == null || response.getMessages() == null)
                return;
            for (Message message : response.getMessages()) {
                // HashSet.add returns false for a known id, so duplicates within one reply or
                // across fetches are dropped.
                if (knownMessageIds.add(message.getId()))
                    unreadMessages.add(message);
            }
            // Also runs when nothing new arrived; the guards then make it do nothing.
            showNextMessage();
        }
    }

    /**
     * Shared by the statistics and read-mark requests; it only logs and never retries.
     */
    private static class LogListener implements RequestListener<BaseResponse> {
        private final String name;

        LogListener(String name) {
            this.name = name;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Log.w(TAG, name + " not sent", spiceException);
        }

        @Override
        public void onRequestSuccess(BaseResponse response) {
            // Prints "none" when the reply body parsed to null.
            Log.i(TAG, name + " sent, state " + (response == null ? "none" : response.getState()));
        }
    }

    /**
     * Posts a crash report to /actions/errorreport.
     */
    private static class ErrorReportAction extends SpringAndroidSpiceRequest<StatusResponse> {
        private final ErrorReport report;

        ErrorReportAction(ErrorReport report) {
            super(StatusResponse.class);
            this.report = report;
        }

        @Override
        public StatusResponse loadDataFromNetwork() throws IOException {
            // HTTP states other than 200 and connection failures surface as IOException, so the
            // anonymous listener's failure branch logs them.
            return HttpRequester.postJson(ServerUrl.buildUrl("/actions/errorreport"), report, StatusResponse.class);
        }
    }
}
