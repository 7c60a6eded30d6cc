/*
 * Builds the panel for a signed-out user. onCreateView inflates the layout, points the two buttons
 * at SignInActivity and RegistrationActivity, started over the hosting activity, and gives the
 * text and both buttons the regular font. The fragment keeps no state of its own, so each call
 * builds fresh views and listeners.
 */
package com.obreno.ui.dictionary;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.ui.activity.RegistrationActivity;
import com.obreno.ui.activity.SignInActivity;
import com.obreno.utils.DisplayUtils;

/**
 * Shown instead of the sync panel when nobody is signed in: says so and offers sign-in and
 * registration.
 */
public class NotAuthFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_not_auth, container, false);

        TextView text = (TextView) rootView.findViewById(R.id.text_not_auth);
        Button signIn = (Button) rootView.findViewById(R.id.sign_in);
        Button signUp = (Button) rootView.findViewById(R.id.sign_up);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RegistrationActivity.class));
            }
        });

        // The regular style maps to the system default typeface in DisplayUtils.
        Typeface font = DisplayUtils.getTypeface(getActivity(), DisplayUtils.FontStyle.REGULAR);
        text.setTypeface(font);
        signIn.setTypeface(font);
        signUp.setTypeface(font);
        return rootView;
    }
}
