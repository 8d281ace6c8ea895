/*
 * Lists the downloaded contracts in name order and marks the stored active contract as chosen.
 * onCreate sets the adapter's selection from PreferenceStore and starts one CursorLoader;
 * onLoadFinished and onLoaderReset hand its cursor to the adapter. A tap comes back through
 * onContractSelected, which writes the contract and schedule preferences before moving the
 * highlight. onCreate also asks ContractSyncAdapter for an immediate sync, so the list first shows
 * what is already stored.
 */
package com.peltatix.android.proxycloud.activities;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.ContractContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.MultiShiftContractAdapter;
import com.peltatix.android.proxycloud.sync.ContractSyncAdapter;

/**
 * Multi-shift mode: picks the active contract among the downloaded ones (contract_table). The
 * choice is stored at once as the active V2 contract, with the default service (-1) as its
 * schedule.
 */
public class SelectMultiShiftContractActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, MultiShiftContractAdapter.OnContractSelectedListener {

    // Column order is the one MultiShiftContractAdapter reads: 0 name, 1 tag, 2 customer
    private static final String[] PROJECTION = {"contract_name", "contract_tag", "contract_customer"};

    private MultiShiftContractAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_multishift_contract);

        RecyclerView recyclerView = findViewById(R.id.multishift_contract_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MultiShiftContractAdapter(findViewById(R.id.multishift_contract_empty_view), this);
        // Set before any cursor arrives, so the first bind already highlights the stored
        // contract's tag.
        adapter.setSelectedContract(PreferenceStore.getActiveServiceContractTagV2(this));
        recyclerView.setAdapter(adapter);

        LoaderManager.getInstance(this).initLoader(0, null, this);
        // The loader reads the local table; the sync runs alongside it. Whether new rows appear
        // here depends on the provider notifying changes on ContractContract.contentUri.
        ContractSyncAdapter.syncImmediately(this);
    }

    @Override
    public void onContractSelected(String contractTag, String contractName, String customerName) {
        PreferenceStore.setActiveServiceContractV2(this, contractTag, contractName, customerName);
        // Resets the schedule with every change of contract, so a schedule id picked for an
        // earlier contract is not kept with the new one.
        PreferenceStore.setActiveServiceScheduleIdV2(this, -1);
        adapter.setSelectedContract(contractTag);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader id (0) must match the one passed to initLoader.
        return new CursorLoader(this, ContractContract.contentUri, PROJECTION, null, null, "contract_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the old cursor.
        adapter.setCursor(null);
    }
}
