package com.obreno.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obreno.activity.R;
import com.obreno.ui.dictionary.SettingsFragment;

/**
 * Settings screen hosting a SettingsFragment tagged "settings" in R.id.container.
 */
public class SettingsActivity extends DrawerActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // commitAllowingStateLoss lets the add go through even after the state has been saved.
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment(), "settings")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen. Handled items return true, and all others go to the drawer
            // base class.
            case android.R.id.home:
                finish();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
