/*
 * Sign-up form. submitForm checks the fields in a fixed order and fills the static
 * registrationData. When the form is valid, sendRegistration shows a progress dialog and runs
 * RegistrationRequest, and RegistrationListener handles the reply. On success with a user id, the
 * listener saves the credentials and claims ownerless dictionaries. After the user confirms a
 * dialog, it finishes all activities and starts StoreActivity or GroupsActivity in a fresh task,
 * depending on StoreActivity.sessionFlag. Failures and non-200 states show a message in errorText
 * and leave the form for another try.
 */
package com.obreno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.action.RegistrationRequest;
import com.obreno.web.model.RegisterRequest;
import com.obreno.web.model.UserIdLookupResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Locale;

public class RegistrationActivity extends BaseSpiceActivity {

    private EditText loginField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText emailField;
    private Button signUpButton;
    private TextView errorText;
    private View formView;
    private TextView completeText;

    /**
     * This activity, used as the Context for the toast and dialog built inside the listener.
     */
    private Activity host;
    /**
     * Static, so it outlives this instance. submitForm builds it, sendRegistration sends it, and
     * the listener reads the name and password back from it.
     */
    static RegisterRequest registrationData;

    private void bindViews() {

        loginField = (EditText) findViewById(R.id.login);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.pass);
        repeatPasswordField = (EditText) findViewById(R.id.pass_repeat);
        signUpButton = (Button) findViewById(R.id.sign_up);
        errorText = (TextView) findViewById(R.id.text_error);
        formView = findViewById(R.id.view_form);
        completeText = (TextView) findViewById(R.id.text_complete);
    }



    /**
     * Errors from the last attempt are cleared before the new checks. Checks run in this order:
     * empty login, empty password, repeat mismatch, then email. For example, password "a" with
     * repeat "b" sets only the repeat error and sends nothing.
     */
    private void submitForm() {
        // Reset errors.
        loginField.setError(null);
        emailField.setError(null);
        passwordField.setError(null);
        repeatPasswordField.setError(null);
        errorText.setText(null);

        registrationData = new RegisterRequest();
        // Only the login is trimmed, so "  bob " is sent as "bob", while spaces in the password
        // are kept and compared as typed.
        registrationData.setUserName(loginField.getText().toString().trim());
        registrationData.setPassword(passwordField.getText().toString());
        // Sends the language name as shown in the default locale, such as "English", not a
        // language code.
        registrationData.setLang(Locale.getDefault().getDisplayLanguage());
        registrationData.setEmail(emailField.getText().toString());


        EditText focusView = null;

        if (DisplayUtils.isEmpty(registrationData.getUserName())) {
            focusView = loginField;
        } else if (DisplayUtils.isEmpty(registrationData.getPassword())) {
            focusView = passwordField;
        }
        if (focusView != null) {
            focusView.setError(getResources().getString(R.string.field_required));
        } else if (!registrationData.getPassword().equals(repeatPasswordField.getText().toString())) {
            repeatPasswordField.setError(getResources().getString(R.string.error_pass_repeat));
            focusView = repeatPasswordField;
            focusView.requestFocus();
        } else {
            if (DisplayUtils.isEmpty(registrationData.getEmail())) {
                // An empty email is allowed once the user confirms. Yes sends the request, and the
                // null listener leaves the form as it is.
                showResourceConfirm(R.string.msg_confirm_empty_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendRegistration();
                    }
                }, null);
            } else if (!DisplayUtils.isValidEmail(registrationData.getEmail())) {

                emailField.setError(getResources().getString(R.string.msg_error_email_is_not_valid));
                focusView = emailField;

                focusView.requestFocus();
            } else {
                sendRegistration();
            }
        }
    }

    private void sendRegistration() {

        // The progress dialog also serves as the marker that onRestart checks before retrying.
        showProgressDialog(0, 0);
        executeRequest(new RegistrationRequest(registrationData), "reg", new RegistrationListener());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        host = this;

        bindViews();

        // If the action bar cannot be set up, the stack trace is printed and the screen carries on
        // without the Up button.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Typeface font = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
        loginField.setTypeface(font);
        passwordField.setTypeface(font);
        repeatPasswordField.setTypeface(font);
        emailField.setTypeface(font);
        signUpButton.setTypeface(font);
        errorText.setTypeface(font);
        completeText.setTypeface(font);

        repeatPasswordField.setOnKeyListener(new View.OnKeyListener()

        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter submits, so one press sends one request.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitForm();
                    return true;
                }
                return false;
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener()

                                        {
                                            @Override
                                            public void onClick(View view) {
                                                submitForm();
                                            }
                                        }

        );


        // The cursor starts in the login field, the first one checked.
        loginField.requestFocus();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // The last request is retried only when isProgressDialogShowing returns true. Both
        // listener callbacks hide that dialog.
        if (isProgressDialogShowing()) {
            retryLastRequest();
        }
    }

    /**
     * Both callbacks hide the progress dialog first, which also stops onRestart from retrying.
     */
    private class RegistrationListener implements RequestListener<UserIdLookupResponse> {

        @Override
        public void onRequestFailure(SpiceException requestError) {

            hideProgressDialog();


            // Any request failure is shown as a connection error.
            errorText.setText(R.string.msg_error_no_internet);

        }


        @Override
        public void onRequestSuccess(UserIdLookupResponse userIdLookupResponse) {
            hideProgressDialog();
            // A null response leaves the form unchanged. With state 200, completeText gets the
            // server's message if there is one, or the stock success text.
            if (userIdLookupResponse != null) {
                if (userIdLookupResponse.getState() == 200) {
                    if (!DisplayUtils.isEmpty(userIdLookupResponse.getErrorMessage())) {
                        completeText.setText(userIdLookupResponse.getErrorMessage());
                    } else {

                        completeText.setText(R.string.msg_registration_success);
                    }
                    // Even with state 200, a missing user id (or an empty name or password) is
                    // treated as a connection error and nothing is saved.
                    if (DisplayUtils.isEmpty(registrationData.getUserName()) || DisplayUtils.isEmpty(registrationData.getPassword()) || DisplayUtils.isEmpty(userIdLookupResponse.getUserId())) {

                        errorText.setText(R.string.msg_error_no_internet);
                    } else {
                        // Credentials are stored before the ownerless dictionaries are claimed.
                        AppSettings.saveCredentials(registrationData.getUserName(), registrationData.getPassword(), userIdLookupResponse.getUserId());

                        DictionaryStore.getInstance().claimOwnerlessDictionaries();

                        Toast.makeText(host, R.string.loginsuccess, Toast.LENGTH_LONG).show();
                        AlertDialog.Builder alert = new AlertDialog.Builder(host);

                        // Checks the email field as it is now, not registrationData, to choose
                        // between the two success messages. The dialog cannot be cancelled, so
                        // only OK goes on.
                        if (emailField==null || emailField.length()==0) {
                            alert.setMessage(R.string.successful_registration_no_email);
                        }
                        else {
                            alert.setMessage(R.string.successful_registration);
                        }

                        alert.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishes every activity, then starts the next screen with
                                // NEW_TASK and CLEAR_TASK. If sessionFlag is set, the store
                                // reopens with the same flag reset as GroupsActivity's store path;
                                // otherwise the groups list opens.
                                finishAllActivities();
                                if (StoreActivity.sessionFlag) {
                                    Intent intent = new Intent(RegistrationActivity.this, StoreActivity.class);
                                    StoreActivity.sessionFlag = false;
                                    StoreActivity.cachedFlag = true;
                                    DictionaryInfoFragment.isPendingPurchase = true;
                                    DictionaryInfoFragment.keepStoreAlive = true;
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                else {
                                    Intent intent = new Intent(RegistrationActivity.this, GroupsActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                                // Runs after the new screen is started and swaps the form for the
                                // completion text.
                                formView.setVisibility(View.GONE);
                                completeText.setVisibility(View.VISIBLE);
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();

                    }
                } else {
                    errorText.setText(userIdLookupResponse.getErrorMessage());
                }
            }
        }
    }
}
