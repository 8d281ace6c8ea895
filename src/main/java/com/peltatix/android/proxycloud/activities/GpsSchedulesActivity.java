package com.peltatix.android.proxycloud.activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.ServiceList;
import com.peltatix.android.proxycloud.sync.TimeSlotAdapter;

import retrofit2.Call;

/**
 * The time slots of the GPS services, as `api/GpsServices` answers them.
 */
public class GpsSchedulesActivity extends ScheduleListActivity<ServiceList> {

    private TimeSlotAdapter adapter;

    public GpsSchedulesActivity() {
        super(R.string.gps_schedules);
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(View emptyView) {
        adapter = new TimeSlotAdapter(this, emptyView);
        return adapter;
    }

    @Override
    protected Call<ServiceList> schedulesCall(ProxyCloudApiClient client, String token, String imei) {
        return client.getGpsServices(token, imei);
    }

    @Override
    protected boolean showSchedules(ServiceList answer) {
        if (answer.getServices() == null) return false;
        adapter.setSchedules(answer.getServices());
        return true;
    }
}
