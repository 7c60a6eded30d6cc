/*
 * Shows the sign-in screen's three buttons. Sign in and register open their own activities, and
 * the third button continues without an account. setupButtons runs from onCreateView: it first
 * turns the static redirectToGroups flag into GroupsActivity.openStoreOnCreate, then wires the
 * clicks and fonts. Where the third button leads depends on StoreActivity.sessionFlag: when set,
 * it clears that flag, sets several static flags, asks the store manager to fetch data and
 * restarts into StoreActivity; otherwise it restarts into GroupsActivity.
 */
package com.obreno.ui.dictionary;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.RegistrationActivity;
import com.obreno.ui.activity.SignInActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.StoreInternetManager;

public class LoginFragment extends Fragment {
    /**
     * One-shot flag, reset as soon as setupButtons reads it.
     */
    public static boolean redirectToGroups = false;

    private void setupButtons(View view) {
        // The flag is consumed here so only the next GroupsActivity creation opens the store, not
        // every later one.
        if (redirectToGroups) {
            redirectToGroups = false;
            GroupsActivity.openStoreOnCreate = true;
        }

        Button login = (Button) view.findViewById(R.id.sign_in);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity(), SignInActivity.class);
                startActivity(intent);
            }
        });

        Button registration = (Button) view.findViewById(R.id.sign_up);
        registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                startActivity(intent);
            }
        });

        Button continueWithoutRegistration = (Button) view.findViewById(R.id.continue_without_reg);
        // With saved credentials present, the third button gets a different label; its click
        // action is the same either way.
        if(AppSettings.hasSavedCredentials()) {
            continueWithoutRegistration.setText(R.string.btn_get_in_without_login);
        }
        continueWithoutRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LoginFragment", "Continuing without register");
                if (StoreActivity.sessionFlag) {
                    Log.d("LoginFragment", "StoreActivity.needStartAfterRegistration");
                    Intent intent = new Intent(getActivity(), StoreActivity.class);
                    StoreActivity.sessionFlag = false;
                    StoreActivity.cachedFlag = true;
                    // The store data fetch is skipped when no StoreInternetManager instance
                    // exists, but the store is still opened.
                    if (StoreInternetManager.getInstance() != null) {
                        StoreInternetManager.getInstance().fetchStoreData();
                    }
                    DictionaryInfoFragment.isPendingPurchase = true;
                    DictionaryInfoFragment.keepStoreAlive = true;
                    // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back from the
                    // store does not return to this login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    // The store does not need to be opened, go to the groups list
                    Log.d("LoginFragment", "StoreActivity.NoNeedStartAfterRegistration");
                    Intent intent = new Intent(getActivity(), GroupsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        });

        // Buttons use the regular font and the two text labels use the light one.
        Typeface regularTypeface = DisplayUtils.getTypeface(this.getActivity(), DisplayUtils.FontStyle.REGULAR);
        login.setTypeface(regularTypeface);
        registration.setTypeface(regularTypeface);
        continueWithoutRegistration.setTypeface(regularTypeface);

        Typeface lightTypeface = DisplayUtils.getTypeface(this.getActivity(), DisplayUtils.FontStyle.LIGHT);

        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        textView1.setTypeface(lightTypeface);

        TextView textView2 = (TextView) view.findViewById(R.id.textView2);
        textView2.setTypeface(lightTypeface);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        setupButtons(rootView);
        return rootView;
    }
}
