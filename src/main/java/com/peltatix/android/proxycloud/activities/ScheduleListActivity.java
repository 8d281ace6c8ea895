package com.peltatix.android.proxycloud.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A screen that lists what one call of the backend answers, asked with the account's token and
 * IMEI: the contract's schedules (SchedulesActivity) or the GPS services (GpsSchedulesActivity).
 */
abstract class ScheduleListActivity<T> extends AppCompatActivity {

    private final int titleId;

    ScheduleListActivity(int titleId) {
        this.titleId = titleId;
    }

    protected abstract RecyclerView.Adapter<?> createAdapter(View emptyView);

    protected abstract Call<T> schedulesCall(ProxyCloudApiClient client, String token, String imei);

    /** Shows the answer's list; false when the answer holds none. */
    protected abstract boolean showSchedules(T answer);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedules);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.schedules_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(createAdapter(findViewById(R.id.empty_view)));

        requestSchedules();
    }

    private void requestSchedules() {
        final AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");
        if (accounts.length == 0) return;
        final Account account = accounts[0];
        manager.getAuthToken(account, "Normal access", null, this, future -> {
            try {
                String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                String imei = manager.getUserData(account, "userImei");
                fetchSchedules(token, imei);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }, null);
    }

    private void fetchSchedules(String token, String imei) {
        ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
        schedulesCall(client, token, imei).enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                runOnUiThread(() -> {
                    if (!response.isSuccessful() || response.body() == null || !showSchedules(response.body())) {
                        Toast.makeText(ScheduleListActivity.this, R.string.error_response, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(ScheduleListActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
