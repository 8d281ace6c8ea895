package com.peltatix.android.proxycloud.activities;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.gcm.NotificationHandler;
import com.peltatix.android.proxycloud.loader.LocationActivity;
import com.peltatix.android.proxycloud.services.SettingSyncService;
import com.peltatix.android.proxycloud.sync.MainTabsPagerAdapter;
import com.peltatix.android.proxycloud.sync.SettingSyncAdapter;
import com.peltatix.android.proxycloud.sync.SyncAdapter;
import com.peltatix.android.proxycloud.util.DeviceInfo;

/**
 * The launcher. It hosts the main tabs, stores every NFC point read and asks for its upload. With
 * no account of the app's type it asks the account manager for one, which opens the login.
 */
public class MainActivity extends LocationActivity implements SettingSyncAdapter.InactiveAccountListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String ACCOUNT_TYPE = "com.peltatix.proxycloud";
    private SettingSyncAdapter settingSyncAdapter;

    private final ServiceConnection settingSyncConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // a host without the service answers a null binder (the test JVM)
            if (service instanceof SettingSyncAdapter.LocalBinder) {
                settingSyncAdapter = ((SettingSyncAdapter.LocalBinder) service).getService();
                settingSyncAdapter.setListener(MainActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            settingSyncAdapter = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        buildApiClient();

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new MainTabsPagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        NotificationsManager.handleNotifications(this, getString(R.string.hub_sender_id), NotificationHandler.class);

        AccountManager accountManager = AccountManager.get(this);
        if (accountManager.getAccountsByType(ACCOUNT_TYPE).length == 0) {
            // The authenticator answers with the login screen; the tabs are built anew once an
            // account exists.
            accountManager.addAccount(ACCOUNT_TYPE, "Normal access", null, null, this, future -> {
                if (accountManager.getAccountsByType(ACCOUNT_TYPE).length == 0) {
                    finish();
                } else {
                    recreate();
                }
            }, null);
        } else {
            storeTagRead(getIntent());
        }
    }

    /**
     * The settings sync is bound while this screen shows, so a refused licence (the account
     * removed) is heard here.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent("com.peltatix.android.proxycloud.SETTING_SYNC_INFO");
        intent.setClass(this, SettingSyncService.class);
        bindService(intent, settingSyncConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (settingSyncAdapter != null) {
            settingSyncAdapter.setListener(null);
            settingSyncAdapter = null;
        }
        unbindService(settingSyncConnection);
        super.onStop();
    }

    /**
     * The licence re-check removed the account: built anew without one, the screen asks for the
     * login.
     */
    @Override
    public void onInactive(String message) {
        recreate();
    }

    /**
     * One item, Settings; the tabs' fragments add their own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        storeTagRead(intent);
    }

    /**
     * Stores an NFC point read with the active employee, the service contract, the last location,
     * the drift and the date, then asks for the tag sync.
     */
    private void storeTagRead(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("tag_number", DeviceInfo.toHexString(id));
        values.put("tag_active_employee", PreferenceStore.getEmployeeTag(this));
        values.put("tag_active_service_contract", PreferenceStore.getCurrentServiceTag(this));
        values.put("tag_time_offset", PreferenceStore.getDriftTime(this));
        values.put("tag_date", System.currentTimeMillis());
        Location location = apiClient.isConnected() ? getLastLocation() : null;
        if (location != null) {
            values.put("tag_latitude", location.getLatitude());
            values.put("tag_longitude", location.getLongitude());
        }
        getContentResolver().insert(TagContract.contentUri, values);
        try {
            SyncAdapter.syncImmediately(this);
        } catch (Exception e) {
            Log.e(TAG, "storeTagRead: ", e);
            Crashlytics.logException(e);
        }
    }
}
