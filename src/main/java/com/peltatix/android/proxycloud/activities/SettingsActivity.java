package com.peltatix.android.proxycloud.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.fragments.SettingsFragment;

/**
 * Hosts the settings. Settings that the server locked ask for their password first. Once the
 * account is deleted the worker's stored state goes with it, and the app starts again from its
 * launcher, which opens the login.
 */
public class SettingsActivity extends AppCompatActivity implements SettingsFragment.AccountRemovedListener {

    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The fragment is created only on the first start. After a configuration change the
        // fragment manager restores it, so the password prompt does not open again.
        if (fragment == null) {
            fragment = new SettingsFragment();
            // commitNow attaches the fragment at once, so openPasswordSettings and onResume can
            // call into it.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, fragment)
                    .commitNow();
            if (PreferenceStore.isLockEnabledSettings(this)) {
                fragment.openPasswordSettings();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragment.startLocationSyncLoader();
    }

    @Override
    public void onAccountRemoved() {
        // The stored state is cleared before the restart, so the launcher finds no account data
        // and opens the login.
        PreferenceStore.clearAll(this);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity of the task, so Back cannot
        // return to a screen of the removed account.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
