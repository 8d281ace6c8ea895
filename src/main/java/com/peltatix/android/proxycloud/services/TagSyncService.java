package com.peltatix.android.proxycloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltatix.android.proxycloud.sync.SyncAdapter;

/**
 * Service that hosts the tag sync adapter and returns its IBinder.
 */
public class TagSyncService extends Service {

    // Storage for an instance of the sync adapter
    private SyncAdapter syncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {

        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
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
        // The TAG_SYNC_INFO action selects the adapter's own binder; every other bind, including
        // the sync framework's, gets the sync adapter binder.
        if ("com.peltatix.android.proxycloud.TAG_SYNC_INFO".equals(intent.getAction())) {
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
