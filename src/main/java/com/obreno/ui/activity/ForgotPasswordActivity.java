/*
 * Lets the user request a password restore. The entered email is checked for being blank and then
 * for format, and only a valid one is sent as a ForgotPasswordAction while a progress dialog is
 * up. RestoreCallback hides the progress dialog and then either swaps the form for a completion
 * message or shows the server's message or a network error. Enter in the email field and the
 * restore button both go through submitEmail.
 */
package com.obreno.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.action.ForgotPasswordAction;
import com.obreno.web.model.BaseResponse;
import com.obreno.web.model.ForgotPasswordRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class ForgotPasswordActivity extends BaseSpiceActivity {

    private EditText emailField;
    private TextView descriptionView;
    private Button restoreButton;
    private TextView errorView;
    private View formView;
    private TextView completeView;

    /**
     * Shows the progress dialog first; the callback hides it on success and on failure. The
     * request runs under the key forgot_password.
     */
    private void sendRestoreRequest(ForgotPasswordRequest request) {
        showProgressDialog(0, 0);
        executeRequest(new ForgotPasswordAction(request),
                "forgot_password", new RestoreCallback());
    }

    private void bindViews() {
        emailField = (EditText) findViewById(R.id.edit_email);
        descriptionView = (TextView) findViewById(R.id.text_description);
        restoreButton = (Button) findViewById(R.id.button_restore);
        errorView = (TextView) findViewById(R.id.text_error);
        formView = findViewById(R.id.view_form);
        completeView = (TextView) findViewById(R.id.text_complete);
    }

    /**
     * Earlier field and form errors are cleared first, so only the current attempt's message
     * shows. Blank is tested before format, so empty input gets the required-field message.
     */
    private void submitEmail() {
        emailField.setError(null);
        errorView.setText(null);

        ForgotPasswordRequest request = new ForgotPasswordRequest();
        request.setEmail(emailField.getText().toString());

        if (DisplayUtils.isBlank(request.getEmail())) {
            emailField.setError(getString(R.string.field_required));
        } else if (!DisplayUtils.isValidEmail(request.getEmail())) {
            emailField.setError(getString(R.string.msg_error_email_is_not_valid));
        } else {
            sendRestoreRequest(request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        bindViews();
        // getActionBar() returns null when the window has no action bar; the resulting exception
        // is caught and printed, so the screen still opens without Up navigation.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Typeface font = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
        emailField.setTypeface(font);
        descriptionView.setTypeface(font);
        restoreButton.setTypeface(font);
        errorView.setTypeface(font);

        emailField.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isHandled = false;
                // Only the key-down of Enter submits, so one press sends one request; other keys
                // are left to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitEmail();
                    isHandled = true;
                }
                return isHandled;
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The last request is retried only when isProgressDialogShowing() reports true.
        if (isProgressDialogShowing()) {
            retryLastRequest();
        }
    }

    private class RestoreCallback implements RequestListener<BaseResponse> {
        @Override
        public void onRequestFailure(SpiceException error) {
            // Any failure is reported as a missing connection, whatever its cause.
            hideProgressDialog();
            errorView.setText(R.string.msg_error_no_internet);
        }

        @Override
        public void onRequestSuccess(BaseResponse response) {
            hideProgressDialog();
            // A null response only hides the progress dialog.
            if (response != null) {
                // On state 200, a non-blank message from the server replaces the default success
                // text, and the form is hidden in favor of the completion view.
                if (response.getState() == 200) {
                    if (!DisplayUtils.isBlank(response.getErrorMessage())) {
                        completeView.setText(response.getErrorMessage());
                    } else {
                        completeView.setText(R.string.msg_restore_password_success);
                    }
                    formView.setVisibility(View.GONE);
                    completeView.setVisibility(View.VISIBLE);
                } else {
                    // Any other state keeps the form, moves focus back to the email field and
                    // shows the server's message.
                    emailField.requestFocus();
                    errorView.setText(response.getErrorMessage());
                }
            }
        }
    }

}
