package com.peltatix.android.proxycloud.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.EmployeeInfo;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.sync.ReadTagPagerAdapter;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads an employee's own tag for a multi-shift clock-in ("shift_mode" 1) or clock-out (2) and
 * identifies the employee through the server. Pages: 0 ready, 1 busy, 2 done, 3 failed; a failure
 * has response status 200 (the tag is no employee's), 201 (no usable answer) or 0 (any other
 * error). A clock-in stores a START_SERVICE action for the employee on the active service
 * contract and waits for the next tag; a clock-out hands the employee tag back as RESULT_OK
 * extras ("extra_employee_tag") and closes after the goodbye.
 */
public class ReadClockingTagActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcIntent;
    private int shiftMode;
    private String employeeName;
    private int responseStatus;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_clocking_tag);
        setTitle(R.string.clocking);
        shiftMode = getIntent().getIntExtra("shift_mode", 0);

        viewPager = findViewById(R.id.read_tag_pager);
        viewPager.setAdapter(new ReadTagPagerAdapter(getSupportFragmentManager(), this));

        // Tags read while this screen is in front come back to onNewIntent.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nfcIntent = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, nfcIntent, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * A tag read while an earlier one is still being identified is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null || getCurrentPage() == 1) return;
        showPage(1);
        requestEmployee(DeviceInfo.toHexString(tag.getId()));
    }

    private void requestEmployee(final String employeeTag) {
        final AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");
        if (accounts.length == 0) {
            showFailure(0);
            return;
        }
        final Account account = accounts[0];
        manager.getAuthToken(account, "Normal access", null, this, future -> {
            try {
                String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                String imei = manager.getUserData(account, "userImei");
                fetchEmployee(token, imei, employeeTag);
            } catch (Exception e) {
                Crashlytics.logException(e);
                showFailure(0);
            }
        }, null);
    }

    private void fetchEmployee(String token, String imei, final String employeeTag) {
        ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
        client.getEmployeeByTag(token, imei, employeeTag).enqueue(new Callback<EmployeeInfo>() {
            @Override
            public void onResponse(Call<EmployeeInfo> call, Response<EmployeeInfo> response) {
                EmployeeInfo employeeInfo = response.body();
                if (!response.isSuccessful() || employeeInfo == null) {
                    showFailure(201);
                } else if (!employeeInfo.isExists()) {
                    showFailure(200);
                } else {
                    runOnUiThread(() -> onEmployeeIdentified(employeeTag, employeeInfo.getEmployeeName()));
                }
            }

            @Override
            public void onFailure(Call<EmployeeInfo> call, Throwable t) {
                showFailure(0);
            }
        });
    }

    private void onEmployeeIdentified(String employeeTag, String name) {
        employeeName = name;
        if (shiftMode == 1) {
            recordClockIn(employeeTag);
        } else if (shiftMode == 2) {
            Intent result = new Intent();
            result.putExtra("extra_employee_tag", employeeTag);
            setResult(RESULT_OK, result);
            handler.postDelayed(this::finish, 2000);
        }
        showPage(2);
    }

    /**
     * The insert asks the shift sync to upload the action.
     */
    private void recordClockIn(String employeeTag) {
        ContentValues serviceAction = new ContentValues();
        serviceAction.put("shift_action_type", "START_SERVICE");
        serviceAction.put("shift_action_contract", PreferenceStore.getActiveServiceContractTagV2(this));
        serviceAction.put("shift_action_time_offset", PreferenceStore.getDriftTime(this));
        serviceAction.put("shift_action_active_employee", employeeTag);
        serviceAction.put("shift_action_date", System.currentTimeMillis());
        serviceAction.put("shift_action_schedule_id", PreferenceStore.getActiveServiceScheduleIdV2(this));
        try {
            getContentResolver().insert(ShiftActionContract.contentUri, serviceAction);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    private void showFailure(int status) {
        runOnUiThread(() -> {
            responseStatus = status;
            showPage(3);
        });
    }

    private void showPage(int page) {
        viewPager.setCurrentItem(page, false);
    }

    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    public int getShiftMode() {
        return shiftMode;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public int getResponseStatus() {
        return responseStatus;
    }
}
