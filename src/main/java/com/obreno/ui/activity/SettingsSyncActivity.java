/*
 * Shows the sync and account screen for the signed-in user. From here the user can start a
 * dictionary sync with the saved credentials or log out after confirming. onCreate binds the views
 * and applies the regular font to them. It wires the two buttons to startSync and confirmLogOut,
 * then either adds a NotAuthFragment and hides the sync panel or shows the login name. startSync
 * runs a SyncRequest under the key "sync" behind a progress dialog, which each SyncCallback
 * outcome hides. onRestart retries the last request if that dialog is still up.
 */
package com.obreno.ui.activity;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.dictionary.NotAuthFragment;
import com.obreno.ui.widget.MoDicStyleCheckedTextView;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.action.SyncRequest;
import com.obreno.web.model.BaseResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;

public class SettingsSyncActivity extends BaseSpiceActivity {
	private MoDicStyleCheckedTextView defaultDictionaryView;
	private TextView userNameText;
	/**
	 * Hidden in onCreate whenever the screen falls into its not-signed-in case.
	 */
	private View syncView;
	private Button syncButton;
	private Button logOutButton;

	private void bindViews() {
		syncButton = (Button) findViewById(R.id.sync);
		logOutButton = (Button) findViewById(R.id.log_out);
		defaultDictionaryView = (MoDicStyleCheckedTextView) findViewById(R.id.default_dictionary);
		userNameText = (TextView) findViewById(R.id.user_name);
		syncView = findViewById(R.id.view_sync);
	}

	protected void confirmLogOut() {
		showResourceConfirm(R.string.msg_confirm_logout,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Logout runs only when DictionaryStore reports a transaction depth of
						// zero. Any other depth shows a short toast, and the user stays signed in
						// on this screen.
						if (DictionaryStore.getTransactionDepth() == 0) {
							AppSettings.logout();
							finishAllActivities();
							startActivity(new Intent(
									SettingsSyncActivity.this,
									WelcomeActivity.class));
						} else {
							Toast.makeText(
									App.getContext(),
									R.string.msg_sorry_cant_logout,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, null);
	}

	protected void startSync() {
		AppSettings.Credentials credentials = AppSettings.getCredentials();
		// Without saved credentials the sync button does nothing: no dialog appears and no request
		// runs.
		if (AppSettings.hasSavedCredentials()) {
			showProgressDialog(R.string.synchronization, R.string.msg_wait);
			SyncRequest request = new SyncRequest(
					DictionaryStore.newInstance(),
					credentials.getLogin(), credentials.getPassword());
			// SyncCallback is a PendingRequestListener, so besides success and failure it also
			// gets onRequestNotFound, which only hides the dialog.
			executeRequest(request, "sync", new SyncCallback());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_sync);

		// ID ---------------

		bindViews();

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// CSS ----------------

		Typeface font = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
		syncButton.setTypeface(font);
		logOutButton.setTypeface(font);
		defaultDictionaryView.setTypeface(font);
		userNameText.setTypeface(font);

		// Events ----------------

		logOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLogOut();
			}
		});

		syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSync();
			}
		});

		// Data ----------------------------------

		AppSettings.Credentials credentials = AppSettings.getCredentials();
		// A set AppSettings.loggedOut flag takes this branch even when credentials are still
		// saved, so the sync panel is hidden and no user name is filled in.
		if (!AppSettings.hasSavedCredentials() || AppSettings.loggedOut) {
			// A recreated screen gets its panel back from the saved state.
			if (savedInstanceState == null) {
				getFragmentManager().beginTransaction()
						.add(R.id.view_not_auth_container, new NotAuthFragment())
						.commitAllowingStateLoss();
			}
			syncView.setVisibility(View.GONE);
		} else {
			userNameText.setText(credentials.getLogin());
		}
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

	private class SyncCallback implements PendingRequestListener<BaseResponse> {

		@Override
		public void onRequestNotFound() {
			hideProgressDialog();
		}

		@Override
		public void onRequestFailure(SpiceException error) {
			hideProgressDialog();
			showResourceMessage(R.string.msg_error_no_internet, null);
		}

		@Override
		public void onRequestSuccess(BaseResponse result) {
			hideProgressDialog();
			// A null response gets the same no-internet message as a request failure.
			if (result == null) {
				showResourceMessage(R.string.msg_error_no_internet, null);
			} else {
				// Only state 200 counts as success. Any other state, say 500, is shown through
				// msg_error_sync with the response's error message formatted into it.
				if (result.getState() == 200) {
					showResourceMessage(R.string.msg_sync_success, null);
				} else {
					showMessage(String.format(
							getString(R.string.msg_error_sync),
							result.getErrorMessage()), null);
				}
			}
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A dialog still showing on restart is taken as a request left unfinished, so the last
		// request is run again.
		if (isProgressDialogShowing()) {
			retryLastRequest();
		}
	}
}
