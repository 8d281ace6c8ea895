/*
 * Starts clock-in and clock-out flows for multi-shift service and shows the current contract's
 * name. Each button picks a path from preferences. In tag-choose mode a contract is picked first
 * (request 2 or 3) and stored before the tag reader opens. With an active v2 contract tag, the tag
 * reader opens directly. Otherwise the contract selection screen opens. Clock-out reads the tag
 * for a result (request 1) and forwards the returned extras, plus the active schedule id, to the
 * shift report screen. A loader watching the active contract tag preference keeps the label
 * current.
 */
package com.peltatix.android.proxycloud.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.ReadClockingTagActivity;
import com.peltatix.android.proxycloud.activities.SchedulesActivity;
import com.peltatix.android.proxycloud.activities.SelectContractActivity;
import com.peltatix.android.proxycloud.activities.SelectMultiShiftContractActivity;
import com.peltatix.android.proxycloud.activities.ShiftReportActivity;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.loader.StringPreferenceLiveData;

public class MultiShiftsFragment extends Fragment implements LoaderManager.LoaderCallbacks<String> {

    private TextView currentContractTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the schedules menu action to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_services, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_schedules) {
            Intent intent = new Intent(getContext(), SchedulesActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multishifts, container, false);

        Button startServiceBtn = rootView.findViewById(R.id.start_service_button);
        startServiceBtn.setOnClickListener(this::onStartClicked);

        Button stopServiceBtn = rootView.findViewById(R.id.stop_service_button);
        stopServiceBtn.setOnClickListener(this::onStopClicked);

        currentContractTextView = rootView.findViewById(R.id.current_contract_textview);

        // Loader 1 watches the active contract tag preference; onLoadFinished updates the label.
        getLoaderManager().initLoader(1, null, this);

        return rootView;
    }

    private void onStartClicked(View view) {
        startClockIn();
    }

    private void onStopClicked(View view) {
        startClockOut();
    }

    /**
     * Clock-out uses shift_mode 2, which the done page turns into a goodbye greeting. It is
     * started for a result because the read tag extras are needed for the shift report.
     */
    private void startShiftReportTag() {
        Intent tagIntent = new Intent(getContext(), ReadClockingTagActivity.class);
        tagIntent.putExtra("shift_mode", 2);
        startActivityForResult(tagIntent, 1);
    }

    /**
     * Clock-in uses shift_mode 1, the welcome greeting on the done page, and is not started for a
     * result, so nothing follows here once the tag is read.
     */
    private void startClockInTag() {
        Intent tagIntent = new Intent(getContext(), ReadClockingTagActivity.class);
        tagIntent.putExtra("shift_mode", 1);
        startActivity(tagIntent);
    }

    /**
     * Tag-choose mode is checked first, so it wins even when a v2 contract tag is already stored.
     */
    private void startClockIn() {
        if (PreferenceStore.isTagChooseMode(getContext())) {
            Intent tagIntent = new Intent(getContext(), SelectContractActivity.class);
            startActivityForResult(tagIntent, 2);
        } else if (PreferenceStore.hasActiveServiceContractTagV2(getContext())) {
            startClockInTag();
        } else {
            // Not started for a result, so once a contract is selected the user has to press start
            // again.
            startActivity(new Intent(getContext(), SelectMultiShiftContractActivity.class));
        }
    }

    private void startClockOut() {
        if (PreferenceStore.isTagChooseMode(getContext())) {
            Intent tagIntent = new Intent(getContext(), SelectContractActivity.class);
            startActivityForResult(tagIntent, 3);
        } else if (PreferenceStore.hasActiveServiceContractTagV2(getContext())) {
            startShiftReportTag();
        } else {
            startActivity(new Intent(getContext(), SelectMultiShiftContractActivity.class));
        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            // Watches the preference holding the v2 active contract tag.
            return new StringPreferenceLiveData(getContext(), "active_service_contract_tag_v2_key");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        if (loader.getId() == 1) {
            // A null or empty tag leaves the label as it was. The shown name comes from
            // PreferenceStore, since the loaded value is the tag, not the name.
            if (!TextUtils.isEmpty(data)) {
                currentContractTextView.setText(PreferenceStore.getActiveServiceContractNameV2(getContext()));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request 1, a clock-out tag read: the schedule id is added to the returned extras,
            // and everything is passed to the shift report screen.
            if (requestCode == 1) {
                if (data != null) {
                    Bundle tagExtras = data.getExtras();
                    if (tagExtras != null) {
                        int scheduleId = PreferenceStore.getActiveServiceScheduleIdV2(getContext());
                        tagExtras.putInt("extra_schedule_id", scheduleId);
                        String employeeTag = tagExtras.getString("extra_employee_tag");
                        tagExtras.putString("extra_employee_tag", employeeTag);
                        Intent shiftReport = new Intent(getContext(), ShiftReportActivity.class);
                        shiftReport.putExtra("extra_employee_tag", employeeTag);
                        shiftReport.putExtras(tagExtras);
                        startActivity(shiftReport);
                    }
                }
            }
            // Request 2: the chosen contract is stored as the active v2 contract before the
            // clock-in tag read starts.
            if (requestCode == 2) {
                if (data != null) {
                    Bundle tagExtras = data.getExtras();
                    if (tagExtras != null) {
                        String contractTag = tagExtras.getString("extra_contract_tag");
                        String contractName = tagExtras.getString("extra_contract_name");
                        String customerName = tagExtras.getString("extra_customer_name");
                        PreferenceStore.setActiveServiceContractV2(getContext(), contractTag, contractName, customerName);
                        startClockInTag();
                    }
                }
            }
            // Request 3: same as request 2, but it continues into the clock-out tag read for the
            // shift report.
            if (requestCode == 3) {
                if (data != null) {
                    Bundle tagExtras = data.getExtras();
                    if (tagExtras != null) {
                        String contractTag = tagExtras.getString("extra_contract_tag");
                        String contractName = tagExtras.getString("extra_contract_name");
                        String customerName = tagExtras.getString("extra_customer_name");
                        PreferenceStore.setActiveServiceContractV2(getContext(), contractTag, contractName, customerName);
                        startShiftReportTag();
                    }
                }
            }
        }
    }
}
