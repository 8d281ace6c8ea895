package com.peltatix.android.proxycloud.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.MenuItem;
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
import com.peltatix.android.proxycloud.api.tour.ScheduleList;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.ScheduleAdapter2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The schedules of the active contract (the service mode's contract in service mode), with the
 * workers assigned to each, as `api/Services` answers them.
 */
public class SchedulesActivity extends AppCompatActivity {

    private ScheduleAdapter2 adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedules);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.schedules);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView recyclerView = findViewById(R.id.schedules_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new ScheduleAdapter2(this, findViewById(R.id.empty_view), true, true);
        recyclerView.setAdapter(adapter);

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
                fetchSchedules(token, imei, PreferenceStore.getCurrentServiceTag(this));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }, null);
    }

    private void fetchSchedules(String token, String imei, String contractTag) {
        ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
        client.getSchedules(token, imei, contractTag).enqueue(new Callback<ScheduleList>() {
            @Override
            public void onResponse(Call<ScheduleList> call, Response<ScheduleList> response) {
                runOnUiThread(() -> {
                    if (response.isSuccessful() && response.body() != null && response.body().getServices() != null) {
                        adapter.setSchedules(response.body().getServices());
                    } else {
                        Toast.makeText(SchedulesActivity.this, R.string.error_response, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(Call<ScheduleList> call, Throwable t) {
                runOnUiThread(() -> Toast.makeText(SchedulesActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show());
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
