package com.peltatix.android.proxycloud.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.fragments.SelectContractTagFragment;
import com.peltatix.android.proxycloud.sync.ContractPagerAdapter;

/**
 * Chooses the contract of a service, from a list (page 0) or by reading the contract's tag
 * (page 1), and returns it as RESULT_OK extras together with the employee tag it was started with,
 * the schedule and the last known position (0 when there is none).
 */
public class SelectContractActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contract);

        String employeeTag = getIntent().getStringExtra("extra_employee_tag");
        ViewPager viewPager = findViewById(R.id.contract_view_pager);
        viewPager.setAdapter(new ContractPagerAdapter(getSupportFragmentManager(), this, employeeTag));
        TabLayout tabLayout = findViewById(R.id.contract_tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tags read while this screen is in front come back through onNewIntent
        if (nfcAdapter != null) {
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SelectContractTagFragment) {
                ((SelectContractTagFragment) fragment).onTagRead(intent);
            }
        }
    }

    /**
     * Returns the chosen contract and schedule (-1 for the default service) to the caller.
     */
    public void returnContract(String contractTag, String contractName, String customerName, int scheduleId) {
        Intent result = new Intent();
        result.putExtra("extra_contract_tag", contractTag);
        result.putExtra("extra_contract_name", contractName);
        result.putExtra("extra_customer_name", customerName);
        result.putExtra("extra_employee_tag", getIntent().getStringExtra("extra_employee_tag"));
        result.putExtra("extra_selected_schedule_id", scheduleId);

        Location location = getLastLocation();
        result.putExtra("extra_latitude", location != null ? location.getLatitude() : 0.0);
        result.putExtra("extra_longitude", location != null ? location.getLongitude() : 0.0);

        setResult(RESULT_OK, result);
        finish();
    }

    private Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
