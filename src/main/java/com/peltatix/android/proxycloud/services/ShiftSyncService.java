package com.peltatix.android.proxycloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltatix.android.proxycloud.sync.ShiftSyncAdapter;

/**
 * Hosts ShiftSyncAdapter for the system sync framework and for in-app binding.
 */
public class ShiftSyncService extends Service {
    // Storage for an instance of the sync adapter
    private ShiftSyncAdapter syncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new ShiftSyncAdapter(getApplicationContext());
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // An intent with this action gets the adapter's own binder; any other action, including
        // the system's sync bind, gets the sync framework binder.
        if ("com.peltatix.android.proxycloud.SHIFT_SYNC_INFO".equals(intent.getAction())) {
            return syncAdapter.getBinder();
        } else {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
            return syncAdapter.getSyncAdapterBinder();
        }
    }
}
