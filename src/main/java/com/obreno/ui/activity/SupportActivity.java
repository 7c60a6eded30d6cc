/*
 * Sends one support message per tap and reports the outcome on the same screen. bindViews must run
 * right after setContentView, because the rest of the class reads its four view fields. A tap on
 * Send runs submitMessage, which clears the last outcome, checks the text, builds the request,
 * shows the progress dialog and starts the request. SendCallback then hides the dialog and shows
 * either the sent notice or an error. The progress dialog doubles as the sign that a request is
 * still running, which onRestart checks.
 */
package com.obreno.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.action.SendMessageAction;
import com.obreno.web.model.SendMessageRequest;
import com.obreno.web.model.StatusResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Support screen of the drawer: sends the typed message to the server as a SendMessageRequest
 * (user login when signed in, device id, OS, time). An empty message is not sent.
 */
public class SupportActivity extends BaseSpiceActivity {

    private EditText messageField;
    private Button sendButton;
    private TextView errorView;
    private TextView completeView;

    /**
     * findViewById finds nothing before the layout is set, so this has to follow setContentView in
     * onCreate.
     */
    private void bindViews() {
        messageField = (EditText) findViewById(R.id.edit_message);
        sendButton = (Button) findViewById(R.id.button_send);
        errorView = (TextView) findViewById(R.id.text_error);
        completeView = (TextView) findViewById(R.id.text_complete);
    }

    private void submitMessage() {
        // Wipes the field error, the error text and the sent notice of the previous attempt, so
        // only this attempt's outcome shows.
        messageField.setError(null);
        errorView.setText(null);
        completeView.setVisibility(View.GONE);

        String message = messageField.getText().toString();
        // isBlank trims first, so text of only spaces, e.g. "   ", shows the required-field error
        // and sends nothing.
        if (DisplayUtils.isBlank(message)) {
            messageField.setError(getString(R.string.field_required));
            return;
        }

        SendMessageRequest request = new SendMessageRequest();
        // The login goes with the message only while credentials are saved and the user has not
        // logged out; otherwise the user name stays unset.
        if (AppSettings.hasSavedCredentials() && !AppSettings.loggedOut) {
            request.setUserName(AppSettings.getCredentials().getLogin());
        }
        request.setDeviceId(DictionaryStore.getInstance().getDeviceId());
        request.setOs("android");
        // ZZZ writes the zone offset as sign and four digits, e.g. +0300, after the local time.
        request.setSentTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ").format(new Date()));
        // The check above looks at the untrimmed text, but the server gets it trimmed.
        request.setMessage(message.trim());

        // The dialog stays up until SendCallback hides it on failure or success.
        showProgressDialog(0, 0);
        executeRequest(new SendMessageAction(request), "sendmessage", new SendCallback());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        bindViews();

        Typeface font = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
        messageField.setTypeface(font);
        sendButton.setTypeface(font);
        errorView.setTypeface(font);
        completeView.setTypeface(font);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMessage();
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // A request still running while the screen was stopped gets its listener back.
        if (isProgressDialogShowing()) {
            retryLastRequest();
        }
    }

    private class SendCallback implements RequestListener<StatusResponse> {
        @Override
        public void onRequestFailure(SpiceException error) {
            hideProgressDialog();
            errorView.setText(R.string.msg_error_no_internet);
        }

        @Override
        public void onRequestSuccess(StatusResponse response) {
            hideProgressDialog();
            // A missing response body gets the same no-internet text as a failed request.
            if (response == null) {
                errorView.setText(R.string.msg_error_no_internet);
            } else if (response.getState() == 200) {
                messageField.setText("");
                completeView.setText(R.string.msg_support_message_sent);
                completeView.setVisibility(View.VISIBLE);
            } else {
                errorView.setText(response.getErrorMessage());
            }
        }
    }
}
