/*
 * Hosts the contract sync adapter for the sync framework: onCreate builds one ContractSyncAdapter
 * on the application context under a static lock, and onBind hands out its binder, relying on
 * onCreate having run.
 */
package com.peltatix.android.proxycloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peltatix.android.proxycloud.sync.ContractSyncAdapter;

public class ContractSyncService extends Service {

  private static final Object lock = new Object();
  private ContractSyncAdapter syncAdapter = null;

  @Override
  public IBinder onBind(Intent intent) {
    return syncAdapter.getSyncAdapterBinder();
  }

  @Override
  public void onCreate() {
    synchronized (lock) {
      if (syncAdapter == null) {
        syncAdapter = new ContractSyncAdapter(getApplicationContext());
      }
    }
  }
}
