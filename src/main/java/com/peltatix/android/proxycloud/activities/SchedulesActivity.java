package com.peltatix.android.proxycloud.activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.ScheduleList;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.ScheduleListAdapter;

import retrofit2.Call;

/**
 * The schedules of the active contract (the service mode's contract in service mode), with the
 * workers assigned to each, as `api/Services` answers them.
 */
public class SchedulesActivity extends ScheduleListActivity<ScheduleList> {

    private ScheduleListAdapter adapter;

    public SchedulesActivity() {
        super(R.string.schedules);
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(View emptyView) {
        adapter = new ScheduleListAdapter(this, emptyView, true, true);
        return adapter;
    }

    @Override
    protected Call<ScheduleList> schedulesCall(ProxyCloudApiClient client, String token, String imei) {
        return client.getSchedules(token, imei, PreferenceStore.getCurrentServiceTag(this));
    }

    @Override
    protected boolean showSchedules(ScheduleList answer) {
        if (answer.getServices() == null) return false;
        adapter.setSchedules(answer.getServices());
        return true;
    }
}
