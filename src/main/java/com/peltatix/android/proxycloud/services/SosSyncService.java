package com.peltatix.android.proxycloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltatix.android.proxycloud.sync.SosSyncAdapter;

/**
 * Hosts SosSyncAdapter; unlike the other sync services it offers only the sync framework binder.
 */
public class SosSyncService extends Service {

    // Storage for an instance of the sync adapter
    private SosSyncAdapter syncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (syncLock) {
            // syncLock is static and shared by all instances, so adapter creation never runs
            // concurrently, though each service instance holds its own field.
            if (syncAdapter == null) {
                syncAdapter = new SosSyncAdapter(getApplicationContext());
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
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return syncAdapter.getSyncAdapterBinder();
    }
}
