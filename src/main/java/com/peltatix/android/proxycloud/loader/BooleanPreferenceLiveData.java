package com.peltatix.android.proxycloud.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Exposes one boolean from the default SharedPreferences and reloads it whenever that key is
 * written.
 */
public class BooleanPreferenceLiveData extends AsyncTaskLoader<Boolean> {

    private final SharedPreferences preferences;
    private final String key;
    private Boolean value;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    public BooleanPreferenceLiveData(Context context,
                              String key) {
        super(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
    }

    // Reloads when the watched preference changes
    private void onKeyChanged(SharedPreferences prefs, String changedKey) {
        // The preference listener fires for every key in the file, and with a null key when the
        // file is cleared, so other keys are filtered out here.
        if(this.key.equals(changedKey)) {
            onContentChanged();
        }
    }

    @Override
    public void deliverResult(Boolean value) {
        // The last value delivered is kept, so a restart can re-deliver it before the reload
        // finishes.
        this.value = value;
        super.deliverResult(value);
    }

    @Override
    public Boolean loadInBackground() {
        // A missing key reads as false, so "absent" and "explicitly false" can't be told apart.
        return preferences.getBoolean(key, false);
    }

    @Override
    protected void onReset() {
        super.onReset();
        if(preferences != null && listener != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
            listener = null;
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        try {
            // A cached value is pushed at once, so observers see the last result without waiting
            // for a reload.
            if(value != null) {
                deliverResult(value);
            }
            // The null check stops a second registration on restart. onReset() unregisters and clears
            // the field, so a start after a reset registers again.
            if(listener == null) {
                listener = (prefs, changedKey) -> onKeyChanged(prefs, changedKey);
                preferences.registerOnSharedPreferenceChangeListener(listener);
            }
            // A load is started when content has changed while stopped, or when nothing has been
            // delivered yet.
            if(takeContentChanged() || value == null) {
                forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
