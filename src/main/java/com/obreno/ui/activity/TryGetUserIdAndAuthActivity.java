/*
 * Logs in again with saved credentials that lack a user id, so that the id can be fetched and
 * stored. onCreate shows progress and sends the login; LoginCallback either saves the credentials
 * with the returned id or logs out. When the request fails and no network is available, an error
 * and a retry button appear, and retrying repeats the same login. Every other outcome ends with
 * waitAndOpenSetOwners, which opens SetOwnersActivity once the database is ready.
 */
package com.obreno.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DatabaseOpenHelper;
import com.obreno.utils.AppSettings;
import com.obreno.web.action.AuthAction;
import com.obreno.web.model.AuthRequest;
import com.obreno.web.model.UserIdResponse;
import com.octo.android.robospice.networkstate.DefaultNetworkStateChecker;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class TryGetUserIdAndAuthActivity extends BaseSpiceActivity {

    /**
     * Kept by login so that the success callback can save them together with the returned id.
     */
    private String username;
    private String password;
    private TextView errorText;
    private Button tryAgainButton;

    private void doLogin(AuthRequest authRequest) {
        AuthAction authAction = new AuthAction(authRequest);
        executeRequest(authAction, "login", new LoginCallback());
    }

    /**
     * Blocks a worker thread, not the calling one, until DatabaseOpenHelper.isReady is set, so
     * SetOwnersActivity never opens before the database upgrade has signalled upgradeLock. If the
     * wait is interrupted, no screen is opened. The start uses it too.
     */
    static void waitAndOpenSetOwners(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // wait() requires holding this monitor, and isReady is checked while the monitor
                // is held. There is a single wait with no recheck, so the screen opens after any
                // wakeup.
                synchronized (DatabaseOpenHelper.upgradeLock) {
                    try {
                        if (! DatabaseOpenHelper.isReady) {
                            DatabaseOpenHelper.upgradeLock.wait();
                        }
                        Intent intent = new Intent(context.getApplicationContext(), SetOwnersActivity.class);
                        // CLEAR_TASK takes effect only together with NEW_TASK; with both flags the
                        // target task is emptied and SetOwnersActivity becomes its only activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * Stores the credentials before building the request, since the asynchronous callback reads
     * them later.
     */
    public void login(String username, String password) {
        this.username = username;
        this.password = password;
        AuthRequest authRequest = new AuthRequest();
        authRequest.setUserName(username);
        authRequest.setPassword(password);
        doLogin(authRequest);
    }

    /**
     * Asks the connectivity service, as the request service does before each request; any
     * exception counts as no network.
     */
    public boolean isInternetAvailable() {
        boolean availableNetWork;

        try {
            if (! new DefaultNetworkStateChecker().isNetworkAvailable(this)) {
                availableNetWork = false;
            } else {
                availableNetWork = true;
            }

        } catch (Exception e) {
            availableNetWork = false;
        }
        return availableNetWork;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try_get_user_id);
        errorText = (TextView) findViewById(R.id.text_error);
        tryAgainButton = (Button) findViewById(R.id.try_again);
        // The retry button stays disabled until a failure happens with no network available.
        tryAgainButton.setEnabled(false);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each retry reads the credentials from AppSettings again, then disables the
                // button and shows progress until the next callback.
                login(AppSettings.getCredentialsWithoutUserId().getLogin(),
                        AppSettings.getCredentialsWithoutUserId().getPassword());
                tryAgainButton.setEnabled(false);
                showProgressDialog(R.string.msg_trying_update);
            }
        });

        // Progress is shown before the first login, and every callback path hides it before doing
        // anything else.
        showProgressDialog(R.string.msg_trying_update);

        login(AppSettings.getCredentialsWithoutUserId().getLogin(),
                AppSettings.getCredentialsWithoutUserId().getPassword());
    }

    private class LoginCallback implements RequestListener<UserIdResponse> {

        @Override
        public void onRequestFailure(SpiceException requestError) {
            hideProgressDialog();
            // A failure while the network is up is treated as wrong credentials: the user is
            // logged out and setup opens, but this branch does not call finish.
            if (isInternetAvailable()) {

                Toast.makeText(TryGetUserIdAndAuthActivity.this,
                        getString(R.string.msg_login_password_couple_is_incorrect),
                        Toast.LENGTH_LONG).show();
                AppSettings.logout();
                waitAndOpenSetOwners(TryGetUserIdAndAuthActivity.this);
            } else {
                // No network: nothing is cleared, and the user can retry.
                errorText.setVisibility(View.VISIBLE);
                tryAgainButton.setEnabled(true);
            }
        }

        @Override
        public void onRequestSuccess(UserIdResponse response) {

            hideProgressDialog();
            // Only a non-null response with state 200 counts as success. For example, state 401
            // shows the error toast, logs out and still goes on to setup.
            if (response != null && response.getState() == 200) {
                Toast.makeText(TryGetUserIdAndAuthActivity.this,
                        R.string.loginsuccess,
                        Toast.LENGTH_LONG).show();

                 /* Сохраняем данные (логин, пароль и идентификатор пользователя) */
               AppSettings.saveCredentials(username, password, response.getUserId());
            } else {
                Toast.makeText(TryGetUserIdAndAuthActivity.this,
                        getString(R.string.msg_login_password_couple_is_incorrect),
                        Toast.LENGTH_LONG).show();
                AppSettings.logout();

            }
            // Both branches open setup and finish this activity.
            waitAndOpenSetOwners(TryGetUserIdAndAuthActivity.this);
            finish();
        }
    }
}
