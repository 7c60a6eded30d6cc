/*
 * Signs a user in from a login and password form. submitForm trims the login, requires both fields
 * and sends an AuthAction under the key "login" behind a progress dialog. On state 200,
 * LoginCallback saves the credentials with the returned user id, finishes other activities and
 * claims ownerless dictionaries. It then opens StoreActivity or GroupsActivity in a new task,
 * depending on StoreActivity.sessionFlag. Other states and failures show their message in
 * errorText, and onRestart retries the last request while the progress dialog is still up.
 */
package com.obreno.ui.activity;

import android.app.ActionBar;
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
import com.obreno.web.StoreInternetManager;
import com.obreno.web.action.AuthAction;
import com.obreno.web.model.AuthRequest;
import com.obreno.web.model.UserIdResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

public class SignInActivity extends BaseSpiceActivity {
	private TextView errorText;
	private EditText loginField;
	private EditText passwordField;
	private Button signInButton;
	private TextView forgotPasswordLink;

	private void performLogin(AuthRequest request) {
		showProgressDialog(0, 0);
		// LoginCallback hides the progress dialog on both failure and success, so every reply
		// closes it.
		executeRequest(new AuthAction(request), "login", new LoginCallback());
	}

	private void submitForm() {
		// Errors from the previous attempt are cleared first, so only the current attempt's
		// problem shows.
		loginField.setError(null);
		passwordField.setError(null);
		errorText.setText(null);

		AuthRequest request = new AuthRequest();

		// The login is trimmed and written back into the field, so "  user1 " becomes "user1" both
		// on screen and in the request. The password is sent exactly as typed.
		String login = loginField.getText().toString().trim();
		loginField.setText(login);
		request.setUserName(login);
		request.setPassword(passwordField.getText().toString());

		EditText focusView = null;
		// The login is checked before the password, so with both empty only the login field is
		// marked, and no request is sent until both have text.
		if (DisplayUtils.isEmpty(request.getUserName())) {
			focusView = loginField;
		} else if (DisplayUtils.isEmpty(request.getPassword())) {
			focusView = passwordField;
		}

		if (focusView != null) {
			focusView.setError(getResources().getString(R.string.field_required));
		} else {
			performLogin(request);
		}
	}

	protected void bindViews() {
		loginField = (EditText) findViewById(R.id.login);
		passwordField = (EditText) findViewById(R.id.pass);
		forgotPasswordLink = (TextView) findViewById(R.id.forgot_pass);
		signInButton = (Button) findViewById(R.id.sign_in);
		errorText = (TextView) findViewById(R.id.text_error);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		// ID ---------------------------------

		bindViews();

		// Init --------------------------------

		try {
			// Any exception from the action bar setup is only printed, so the rest of the screen
			// still loads.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// CSS ----------------------------------

		Typeface font = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
		loginField.setTypeface(font);
		passwordField.setTypeface(font);
		signInButton.setTypeface(font);
		forgotPasswordLink.setTypeface(font);
		errorText.setTypeface(font);

		// Event ---------------------------------

		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-down of Enter submits, so one press, whose down and up both reach
				// this listener, sends one request. Other keys return false and reach the field
				// normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					submitForm();
					handled = true;
				}
				return handled;
			}
		});

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		});

		forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class));
			}
		});

		// Data cases -------------------------

		loginField.requestFocus();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class LoginCallback implements RequestListener<UserIdResponse> {
		@Override
		public void onRequestFailure(SpiceException error) {
			hideProgressDialog();
			errorText.setText(R.string.msg_error_no_internet);
		}

		@Override
		public void onRequestSuccess(UserIdResponse result) {

			hideProgressDialog();

			if (result != null) {
				if (result.getState() == 200) {
					Toast.makeText(SignInActivity.this, R.string.loginsuccess, Toast.LENGTH_LONG).show();

					// Save credentials
					AppSettings.saveCredentials(loginField.getText().toString().trim(),
							passwordField.getText().toString(), result.getUserId());

					// Runs after the credentials and returned user id are saved. Other activities
					// are then finished and DictionaryStore claims dictionaries that have no
					// owner.
					finishAllActivities();
					DictionaryStore.getInstance().claimOwnerlessDictionaries();

					// A set sessionFlag sends the user back to the store. The flag is cleared and
					// cachedFlag set, store data is fetched when a manager instance exists, and
					// the DictionaryInfoFragment flags are marked for a pending purchase.
					if (StoreActivity.sessionFlag) {
						Intent intent = new Intent(SignInActivity.this, StoreActivity.class);
						StoreActivity.sessionFlag = false;
						StoreActivity.cachedFlag = true;

						if (StoreInternetManager.getInstance() != null) {
							StoreInternetManager.getInstance().fetchStoreData();
						}

						DictionaryInfoFragment.isPendingPurchase = true;
						DictionaryInfoFragment.keepStoreAlive = true;
						// NEW_TASK with CLEAR_TASK makes the target the root of a fresh task,
						// removing whatever remained in the old one.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);

					} else {
						Intent intent = new Intent(SignInActivity.this, GroupsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				} else {
					// On a non-200 state only the password is cleared and focused, so the user
					// keeps the typed login and sees the server's error message.
					passwordField.setText("");
					passwordField.requestFocus();
					errorText.setText(result.getErrorMessage());
				}
			} else {
				// A null result is treated the same as a network failure.
				errorText.setText(R.string.msg_error_no_internet);
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A dialog still showing on restart is taken as a login left unfinished, so the last
		// request is sent again.
		if (isProgressDialogShowing()) {
			retryLastRequest();
		}
	}
}
