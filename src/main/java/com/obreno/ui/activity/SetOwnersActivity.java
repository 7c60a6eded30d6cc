/*
 * Asks the server for the owners of the top-level groups as soon as the screen opens, under a
 * progress dialog. On success the need-find-out setting is stored as "no" and the app restarts at
 * WelcomeActivity in a fresh task. On failure it is stored as "yes", the error text shows, and
 * Retry sends the same request again.
 */
package com.obreno.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.WordItem;
import com.obreno.utils.AppSettings;
import com.obreno.web.action.GetDictionaryOwnerAction;
import com.obreno.web.model.BaseResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

public class SetOwnersActivity extends BaseSpiceActivity {

    private TextView errorText;
    private Button retryButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_owners);
        errorText = (TextView) findViewById(R.id.text_error);
        retryButton = (Button) findViewById(R.id.try_again);
        // Retry stays disabled while a request is pending; only OwnersListener's failure path
        // enables it.
        retryButton.setEnabled(false);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showProgressDialog(R.string.msg_trying_update);
                // Top-level groups are read again on every try, so each request carries the
                // current list.
                List<WordItem> list = DictionaryStore.getInstance().getTopLevelGroups();
                executeRequest(new GetDictionaryOwnerAction(list), "getdictionaryowner", new OwnersListener());
                retryButton.setEnabled(false);
            }
        });

        showProgressDialog(R.string.msg_trying_update);
        List<WordItem> list = DictionaryStore.getInstance().getTopLevelGroups();
        executeRequest(new GetDictionaryOwnerAction(list), "getdictionaryowner", new OwnersListener());

    }



    public class OwnersListener implements RequestListener<BaseResponse> {


        @Override
        public void onRequestFailure(SpiceException requestError) {
            hideProgressDialog();

            // A failure records "yes" so the owner lookup is still marked as needed.
            AppSettings.setNeedFindOut("yes");

            errorText.setVisibility(View.VISIBLE);
            retryButton.setEnabled(true);


        }


        @Override
        public void onRequestSuccess(BaseResponse response) {

            hideProgressDialog();

            AppSettings.setNeedFindOut("no");

            Intent welcomeActivity = new Intent(getApplicationContext(), WelcomeActivity.class);
            // Closing all the Activities
            welcomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(welcomeActivity);
            finish();
        }
    }
}
