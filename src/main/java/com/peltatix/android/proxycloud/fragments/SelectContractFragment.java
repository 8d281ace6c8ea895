/*
 * Two steps, each a Retrofit call made with the account's auth token and stored IMEI.
 * requestAuthToken gets both and then calls fetchContracts, which fills the contract list. A
 * contract tap stores its tag, name and customer in fields and requests that contract's schedules.
 * onItemClick later reads those fields, whether the user tapped a schedule or the schedule request
 * fell back to -1.
 */
package com.peltatix.android.proxycloud.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.SelectContractActivity;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.Contract;
import com.peltatix.android.proxycloud.api.tour.Schedule;
import com.peltatix.android.proxycloud.api.tour.ScheduleList;
import com.peltatix.android.proxycloud.api.tour.SelectionData;
import com.peltatix.android.proxycloud.sync.ContractListAdapter;
import com.peltatix.android.proxycloud.sync.SchedulePickerAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the contracts of the employee given under "extra_employee_tag"; a tap on one lists its
 * schedules, and a tap on a schedule returns both through SelectContractActivity. A contract
 * without schedules is returned with the default service (-1).
 */
public class SelectContractFragment extends Fragment
        implements ContractListAdapter.OnContractClickListener, SchedulePickerAdapter.OnItemClickListener {

    private ContractListAdapter contractAdapter;
    private SchedulePickerAdapter scheduleAdapter;
    private View contractLayout;
    private View scheduleLayout;
    /**
     * Set only by a successful fetchContracts; a contract tap can only come from the list it
     * filled.
     */
    private List<Contract> contracts;
    private String authToken;
    private String imei;
    /**
     * contractTag, contractName and customerName hold the last tapped contract until onItemClick
     * returns them.
     */
    private String contractTag;
    private String contractName;
    private String customerName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_contract, container, false);
        contractLayout = v.findViewById(R.id.contract_layout);
        scheduleLayout = v.findViewById(R.id.schedule_layout);

        RecyclerView contractList = v.findViewById(R.id.contract_recycler_view);
        contractList.setLayoutManager(new LinearLayoutManager(getContext()));
        contractAdapter = new ContractListAdapter(v.findViewById(R.id.contract_empty_view), this);
        contractList.setAdapter(contractAdapter);

        RecyclerView scheduleList = v.findViewById(R.id.schedule_recycler_view);
        scheduleList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The two boolean flags are passed to SchedulePickerAdapter as they stand.
        scheduleAdapter = new SchedulePickerAdapter(getContext(), v.findViewById(R.id.schedule_empty_view), false, false, this);
        scheduleList.setAdapter(scheduleAdapter);

        // Every later call needs the token, so nothing is requested before it arrives.
        requestAuthToken();
        return v;
    }

    private void requestAuthToken() {
        final AccountManager manager = AccountManager.get(getContext());
        // With the activity passed, AccountManager may show its own account or login screens. With
        // a null handler, the callback runs on the main thread.
        manager.getAuthTokenByFeatures("com.peltatix.proxycloud", "Normal access", null, getActivity(), null, null,
                (AccountManagerFuture<Bundle> future) -> {
                    try {
                        Bundle bundle = future.getResult();
                        authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        // With no token, nothing is fetched and the contract list stays empty.
                        if (authToken != null) {
                            Account account = new Account(bundle.getString(AccountManager.KEY_ACCOUNT_NAME), "com.peltatix.proxycloud");
                            imei = manager.getUserData(account, "userImei");
                            fetchContracts();
                        }
                    } catch (Exception e) {
                        // Any failure, such as a cancelled request or an authenticator error, is
                        // only logged; the list stays empty.
                        Crashlytics.logException(e);
                    }
                }, null);
    }

    private void fetchContracts() {
        // Without arguments the employee tag is sent as null.
        String employeeTag = getArguments() != null ? getArguments().getString("extra_employee_tag") : null;
        ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
        client.getContractsByEmployee(authToken, imei, employeeTag).enqueue(new Callback<SelectionData>() {
            @Override
            public void onResponse(Call<SelectionData> call, Response<SelectionData> response) {
                // A failed or empty answer leaves the adapter unchanged; no error is shown to the
                // user.
                if (response.isSuccessful() && response.body() != null && response.body().getContracts() != null) {
                    contracts = response.body().getContracts();
                    contractAdapter.setItems(contracts);
                }
            }

            @Override
            public void onFailure(Call<SelectionData> call, Throwable t) {
                Log.e("SelectContractFragment", "fetchContracts", t);
            }
        });
    }

    @Override
    public void onContractClick(String name, String tag) {
        contractName = name;
        contractTag = tag;
        // The loop does not stop at a match, so the last contract with this tag gives the customer
        // name.
        for (Contract contract : contracts) {
            if (tag.equals(contract.getTag())) {
                customerName = contract.getCustomer();
            }
        }

        ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
        client.getSchedules(authToken, imei, contractTag).enqueue(new Callback<ScheduleList>() {
            @Override
            public void onResponse(Call<ScheduleList> call, Response<ScheduleList> response) {
                List<Schedule> schedules = response.body() != null ? response.body().getServices() : null;
                // Only a successful, non-empty schedule list switches to the schedule view; a
                // contract with no schedules is returned at once with -1.
                if (response.isSuccessful() && schedules != null && !schedules.isEmpty()) {
                    scheduleAdapter.setSchedules(schedules);
                    contractLayout.setVisibility(View.GONE);
                    scheduleLayout.setVisibility(View.VISIBLE);
                } else {
                    onItemClick(-1);
                }
            }

            @Override
            public void onFailure(Call<ScheduleList> call, Throwable t) {
                Log.e("SelectContractFragment", "getSchedules", t);
                // A network failure also returns the contract with the default service instead of
                // leaving the user on the list.
                onItemClick(-1);
            }
        });
    }

    /**
     * Called both for a tapped schedule and with -1. The cast requires the host to be a
     * SelectContractActivity.
     */
    @Override
    public void onItemClick(int id) {
        ((SelectContractActivity) getActivity()).returnContract(contractTag, contractName, customerName, id);
    }
}
