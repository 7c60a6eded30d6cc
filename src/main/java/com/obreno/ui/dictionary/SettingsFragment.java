/*
 * Shows app preferences from an XML resource and keeps the summaries of the "textsize" and
 * "firstside" lists equal to their stored values. onActivityCreated loads the screen and removes
 * the debug category unless the is_debug boolean resource is true. onResume sets both summaries,
 * using a prompt string when the stored value is empty, then registers for change events, and
 * onPause unregisters. Because of this pairing, summaries update from change events only between
 * onResume and onPause.
 */
package com.obreno.ui.dictionary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.obreno.activity.R;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        if (!getResources().getBoolean(R.bool.is_debug)) {
            getPreferenceScreen().removePreference(findPreference("debug_category"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        String textSizeValue = sharedPreferences.getString("textsize", "");
        ListPreference textSizePref = (ListPreference) findPreference("textsize");
        // An empty stored value, which is also the default when the key is unset, shows the prompt
        // string; any other value is shown as is.
        textSizePref.setSummary("".equals(textSizeValue) ? getString(R.string.set_text_size) : textSizeValue);
        String firstShownSideValue = sharedPreferences.getString("firstside", "");
        ListPreference firstShownSidePref = (ListPreference) findPreference("firstside");
        firstShownSidePref.setSummary("".equals(firstShownSideValue) ? getString(R.string.set_first_side) : firstShownSideValue);
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Only list preferences with the keys "textsize" or "firstside" get their summary updated;
        // any other key is ignored.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            if (key.equals("textsize")) {
                try {
                    // The summary shows the stored entry value from getValue, not its display
                    // label.
                    preference.setSummary(listPref.getValue());
                } catch (NumberFormatException e) {
                    preference.setSummary(getString(R.string.set_text_size));
                }
            } else if (key.equals("firstside")) {
                try {
                    preference.setSummary(listPref.getValue());
                } catch (NumberFormatException e) {
                    preference.setSummary(getString(R.string.set_first_side));
                }
            }
        }
    }
}
